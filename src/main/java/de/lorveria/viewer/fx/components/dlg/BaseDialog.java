/*
 * Serves as the base for the application's button-type dialogs. The constructor applies the
 * stylesheet, the window icon and the owner stage. Subclasses then call setHelp, setHelpAndShop or
 * setHelpAndPrint to place icon buttons in the header graphic. checkInput validates form controls
 * by CheckMode and marks failures with the edit-highlight style class. The bindButton methods find
 * pane buttons by their text. print and the resultIs methods are hooks that do nothing or return
 * false here, so subclasses override them to react to the pressed button.
 */
package de.lorveria.viewer.fx.components.dlg;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.io.FileStorage;
import de.lorveria.viewer.common.io.MailSender;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.fx.components.control.PeriodSpinner;
import de.lorveria.viewer.fx.components.control.TimeSpinner;
import de.lorveria.viewer.fx.help.HelpBrowser;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class BaseDialog extends Dialog<ButtonType> {

    /**
     * homeDir and fileSeparator are combined in showManual to build the local manual path.
     */
    protected String homeDir = System.getProperty("user.home");
    protected String fileSeparator = System.getProperty("file.separator");
    /**
     * The shop button opens this address, and it is also formatted into the shop error alert.
     */
    private static final String WEBSHOP_LORVERIA_DE = "https://webshop.forecast-service.example/";
    /**
     * The minimum vertical room setPrefHeight leaves for the rest of the window.
     */
    protected static final int MIN_MARGIN = 120;

    /**
     * These are the modes checkInput understands. Which control types each mode applies to is
     * decided there, and a mode that does not fit the control passes.
     */
    public enum CheckMode {NOT_EMPTY, IS_INTEGER, IS_DOUBLE, IS_LATITUDE, IS_LONGITUDE, ALWAYS_FALSE, ALWAYS_TRUE, IS_VALID_EMAIL_ADR};

    /**
     * Pairs an int index with display text. Because toString returns the text, the text is what
     * list controls show, while getIdx gives the code.
     */
    public class RequestEnum {
        private int index;
        private String text;
        public RequestEnum(int index, String text) {
            this.index = index;
            this.text = text;
        }
        public int getIdx() {return index;}
        @Override
        public String toString() {return text;}
    }

    protected ResourceBundle bundle;
    protected URL stylesheets;
    protected Image icon;
    protected Image helpIcon;
    protected Image shopIcon;
    protected Image printIcon;

    /**
     * These four entries are never assigned in this class and stay null here.
     */
    protected RequestEnum viaInternet;
    protected RequestEnum viaSkyPm;
    protected RequestEnum viaEmail;
    protected RequestEnum viaFile;

    /**
     * Holds the help button built last. setHelp reads this field instead of the return value of
     * getHelpButton.
     */
    protected Button helpButton;
    /**
     * The owner stage, which is reused as the owner of the shop error alert.
     */
    protected Stage stage;

    /**
     * This constructor leaves shopIcon and printIcon null.
     */
    public BaseDialog(Stage primaryStage, ResourceBundle bundle, URL stylesheets, Image icon, Image helpIcon) {
        this(primaryStage, bundle, stylesheets, icon, helpIcon, null, null);
    }
    public BaseDialog(Stage primaryStage, ResourceBundle bundle, URL stylesheets, Image icon, Image helpIcon, Image shopIcon, Image printIcon) {
        this.bundle = bundle;
        this.stylesheets = stylesheets;
        this.icon = icon;
        this.helpIcon = helpIcon;
        this.shopIcon = shopIcon;
        this.printIcon = printIcon;
        // toExternalForm is called on stylesheets, so it must not be null. Adding the stylesheet
        // to the dialog pane also styles the content subclasses insert.
        getDialogPane().getStylesheets().add(stylesheets.toExternalForm());
        stage = primaryStage;
        ((Stage) getDialogPane().getScene().getWindow()).getIcons().add(icon);
        System.out.println("basedialog primaryStage=" + (primaryStage!=null?primaryStage.getTitle():"null"));
        System.out.println("basedialog title=" + getTitle());
        // initOwner must run before the dialog is shown. It places the dialog over the primary
        // stage, and null is accepted.
        initOwner(primaryStage);
    }

    /**
     * Consumes the key event. If the target is an enabled Node, it takes focus. If it is disabled,
     * the same event is fired at it instead. Targets that are not Nodes are ignored.
     */
    protected void goTo(KeyEvent event, Object control) {
        event.consume();
        if (control instanceof Node) {
            Node node = (Node) control;
            if (!node.isDisabled()) {
                node.requestFocus();
            } else {
                KeyEvent.fireEvent(node, event);
            }
        }
    }

    /**
     * The argument is only passed on to the help action, and the help button stands alone as the
     * header graphic.
     */
    protected void setHelp(String seamanmap) {
        getHelpButton(seamanmap);
        setGraphic(helpButton);
    }

    /**
     * Every call creates a new button and overwrites the helpButton field. In multi-point mode the
     * argument opens in HelpBrowser. Otherwise showManual runs.
     */
    private Button getHelpButton(String seamanmap) {
        final ImageView helpView = new ImageView(helpIcon);
        helpView.setFitHeight(30d);
        helpView.setFitWidth(30d);
        helpButton = new Button("", helpView);
        if (AppSettings.getInstance().isMultiPoint()) {
            helpButton.setOnAction(actionevent -> HelpBrowser.getInstance().open(seamanmap));
        } else {
            helpButton.setOnAction(actionevent -> showManual(seamanmap));
        }
        helpButton.setTooltip(new Tooltip(bundle.getString("tooltip.dlg.help")));
        return helpButton;
    }

    /**
     * Opens the PDF manual whose file name carries the bundle locale's language code, copied once
     * under home/appName/manualsDirName/.
     */
    private void showManual(String seamanmap) {
        // The suffix is the bundle locale's language code, so a German bundle yields a name ending
        // in _de.pdf.
        String fileName = "SEAMANPRO_manual_" + bundle.getLocale().getLanguage() + ".pdf";
        try {
            //export manual from resources to local dir
            String saveDir = homeDir + fileSeparator + AppSettings.getInstance().getAppName() + fileSeparator
                    + AppSettings.getInstance().getManualsDirName() + fileSeparator;
            File localManualCopy = new File(saveDir + fileName);
            // The resource is copied only when no local file exists, so an existing copy is reused
            // as it is and is not refreshed.
            if (!localManualCopy.exists()) {
                FileStorage fileStorage = new FileStorage();
                fileStorage.copyResource("/de/lorveria/viewer/application/manuals/" + fileName, localManualCopy.getAbsolutePath());
            }
            Desktop desktop = Desktop.getDesktop();
            // This opens the file in the system's default viewer. It throws when desktop actions
            // are unsupported or the file cannot be opened.
            desktop.open(localManualCopy);
        } catch (Exception e) {
            // Any failure, including a failed copy, is logged and then reported in a plain Alert
            // with the exception message appended.
            LogDispatcher.getInstance().log(e.getMessage(), LogDispatcher.LogLevel.ERROR);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(bundle.getString("appcontroller.manual.alert.title"));
            alert.setHeaderText(bundle.getString("appcontroller.manual.alert.header"));
            alert.setContentText(bundle.getString("appcontroller.manual.alert.txt") + " " + e.getMessage());
            alert.showAndWait();
        }
    }

    private Button getPrintButton() {
        final ImageView printView = new ImageView(printIcon);
        printView.setFitHeight(30d);
        printView.setFitWidth(30d);
        Button button = new Button("", printView);
        button.setOnAction(actionevent -> {
            // print is empty in this class, so the button does nothing unless a subclass overrides
            // print.
            print();
        });
        button.setTooltip(new Tooltip(bundle.getString("tooltip.dlg.print")));
        return button;
    }

    /**
     * A hook for subclasses, run when the print button from setHelpAndPrint is pressed.
     */
    protected void print() {}

    private Button getShopButton() {
        final ImageView shopView = new ImageView(shopIcon);
        shopView.setFitHeight(30d);
        shopView.setFitWidth(30d);
        Button button = new Button("", shopView);
        // Opens the shop address in the default browser. On any failure the address fills the {0}
        // placeholder of the header and text patterns in an AlertDlg owned by stage.
        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                try {
                    Desktop desktop = Desktop.getDesktop();
                    desktop.browse(new URI(WEBSHOP_LORVERIA_DE));
                } catch (Exception ex) {
                    LogDispatcher.getInstance().log("Error browsing \'" + WEBSHOP_LORVERIA_DE + "\'", LogDispatcher.LogLevel.ERROR);
                    String title = bundle.getString("dlg.common.shop.action.alert.title");
                    String header = MessageFormat.format(bundle.getString("dlg.common.shop.action.alert.header"), WEBSHOP_LORVERIA_DE);
                    String text = MessageFormat.format(bundle.getString("dlg.common.shop.action.alert.txt"), WEBSHOP_LORVERIA_DE);
                    Alert alertDlg = new AlertDlg(Alert.AlertType.ERROR, bundle, stylesheets, icon, title, header, text, stage);
                    alertDlg.showAndWait();
                }
            }
        });
        button.setTooltip(new Tooltip(bundle.getString("tooltip.dlg.shop")));
        return button;
    }

    /**
     * The shop button sits left of the help button inside an HBox styled by default-box. The HBox
     * becomes the header graphic and replaces any earlier one.
     */
    protected void setHelpAndShop(String seamanmap) {
        HBox box = new HBox();
        box.getStyleClass().add("default-box");
        Button help = getHelpButton(seamanmap);
        Button shop = getShopButton();
        box.getChildren().add(shop);
        box.getChildren().add(help);
        setGraphic(box);
    }

    /**
     * This works like setHelpAndShop, with the print button in place of the shop button.
     */
    protected void setHelpAndPrint(String seamanmap) {
        HBox box = new HBox();
        box.getStyleClass().add("default-box");
        Button help = getHelpButton(seamanmap);
        Button print = getPrintButton();
        box.getChildren().add(print);
        box.getChildren().add(help);
        setGraphic(box);
    }

    /**
     * These overloads pass null for any missing bounds or format. A null bound is not checked.
     */
    protected boolean checkInput(Control control, CheckMode mode, DecimalFormat df) {
        return checkInput(control, mode, null, null, df);
    }

    protected boolean checkInput(Control control, CheckMode mode) {
        return checkInput(control, mode, null, null, null);
    }

    protected boolean checkInput(Control control, CheckMode mode, Double min, Double max) {
        return checkInput(control, mode, min, max, null);
    }
    /**
     * ALWAYS_FALSE and ALWAYS_TRUE are tested before the control type, so they work on any
     * control. For IS_INTEGER and IS_DOUBLE, text that is empty after trimming skips parsing and
     * passes. For example, a TextField holding 12 with IS_INTEGER, min 0 and max 10 fails because
     * 12 > 10, gets highlighted, and returns false.
     */
    protected boolean checkInput(Control control, CheckMode mode, Double min, Double max, DecimalFormat format) {
        boolean resultOk = true;
        // Clearing the class first means a control that failed before is re-judged from scratch.
        control.getStyleClass().remove("edit-highlight");
        if (mode == CheckMode.ALWAYS_FALSE) {
            resultOk = false;
        } else if (mode == CheckMode.ALWAYS_TRUE) {
            resultOk = true;
        } else if (control instanceof DatePicker) {
            DatePicker datePicker = (DatePicker) control;
            if (mode == CheckMode.NOT_EMPTY) {
                if (datePicker.getValue() == null) {
                    resultOk = false;
                }
            }
        } else if (control instanceof TimeSpinner) {
            TimeSpinner timeSpinner = (TimeSpinner) control;
            if (mode == CheckMode.NOT_EMPTY) {
                if (timeSpinner.getValue() == null) {
                    resultOk = false;
                }
            }
        } else if (control instanceof PeriodSpinner) {
            PeriodSpinner periodSpinner = (PeriodSpinner) control;
            if (mode == CheckMode.NOT_EMPTY) {
                if (periodSpinner.getText() == null || periodSpinner.getText().isEmpty()) {
                    resultOk = false;
                }
            }
            if (mode == CheckMode.IS_DOUBLE) {
                if (periodSpinner.getText() == null || periodSpinner.getText().isEmpty() ||
                        periodSpinner.getConverter().fromString(periodSpinner.getText()) == null) {
                    resultOk = false;
                }
            }
        } else if (control instanceof TextField) {
            TextField textField = (TextField) control;
            if (mode == CheckMode.NOT_EMPTY) {
                if (textField.getText() == null || textField.getText().isEmpty()) {
                    resultOk = false;
                }
            } else if (mode == CheckMode.IS_INTEGER) {
                try {
                    if (textField.textProperty().get().trim().length()>0) {
                        // Text with a fraction such as 1.5 throws NumberFormatException and fails.
                        // The int is compared against the Double bounds.
                        Integer value = new Integer(textField.textProperty().get().trim());
                        if (min != null) {
                            if (value < min) {
                                resultOk = false;
                            }
                        }
                        if (max != null) {
                            if (value > max) {
                                resultOk = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    resultOk = false;
                }
            } else if (mode == CheckMode.IS_DOUBLE) {
                if (format != null) {
                    //parse with the given number format
                    try {
                        if (textField.textProperty().get().trim().length()>0) {
                            // DecimalFormat.parse reads only a leading number. With a format using
                            // a comma as the decimal separator, the text 1,5x parses as 1.5 and
                            // passes.
                            Number value = format.parse(textField.textProperty().get().trim());
                            if (min != null) {
                                if (value.doubleValue() < min) {
                                    resultOk = false;
                                }
                            }
                            if (max != null) {
                                if (value.doubleValue() > max) {
                                    resultOk = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        resultOk = false;
                    }
                } else {
                    //plain Double parsing (point as decimal separator)
                    try {
                        if (textField.textProperty().get().trim().length()>0) {
                            // Double parsing needs a point as the decimal separator, so 1,5 throws
                            // and fails.
                            Double value = new Double(textField.textProperty().get().trim());
                            if (min != null) {
                                if (value < min) {
                                    resultOk = false;
                                }
                            }
                            if (max != null) {
                                if (value > max) {
                                    resultOk = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        resultOk = false;
                    }
                }
            } else if (mode == CheckMode.IS_LATITUDE) {
                try {
                    // Empty text throws and fails here. For example, -45.5 passes and -91 fails,
                    // because the absolute value must be at most 90.
                    resultOk = Math.abs(new Double(textField.textProperty().get().trim())) <= 90d;
                } catch (Exception e) {
                    resultOk = false;
                }
            } else if (mode == CheckMode.IS_LONGITUDE) {
                try {
                    // The same check as latitude with a limit of 180, so 179.9 passes and 180.1
                    // fails.
                    resultOk = Math.abs(new Double(textField.textProperty().get().trim())) <= 180d;
                } catch (Exception e) {
                    resultOk = false;
                }
            } else if (mode == CheckMode.IS_VALID_EMAIL_ADR) {
                // Judging the address is left entirely to MailSender.isValidAddress.
                resultOk = MailSender.isValidAddress(textField.textProperty().get().trim());
            }
        } else {
            // Any other control is checked only for NOT_EMPTY, where a ComboBox or ChoiceBox with
            // a null value fails.
            if (mode == CheckMode.NOT_EMPTY) {
                if (control instanceof ComboBox && ((ComboBox) control).getValue() == null ||
                        control instanceof ChoiceBox && ((ChoiceBox) control).getValue() == null ||
                        control instanceof DatePicker && ((DatePicker) control).getValue() == null) {
                    resultOk = false;
                }
            }
        }
        // The class is added only on failure after the earlier removal, so at most one copy of it
        // stays on the control.
        if (!resultOk) {
            control.getStyleClass().add("edit-highlight");
        } else {
            control.getStyleClass().remove("edit-highlight");
        }
        return resultOk;
    }

    /**
     * Searches the dialog pane's direct children for ButtonBars and binds the disable property of
     * every button whose text equals buttonText. The button types must already be added, and the
     * text must match the localized label exactly. Once bound, that property can no longer be set
     * directly.
     */
    protected void bindButtonDisableProperty(String buttonText, BooleanProperty property) {
        for (Iterator childIterator = getDialogPane().getChildren().iterator(); childIterator.hasNext(); ) {
            Node buttonNode = (Node) childIterator.next();
            if (buttonNode instanceof ButtonBar) {
                Iterator buttonElementsIterator = ((ButtonBar) buttonNode).getButtons().iterator();
                while (buttonElementsIterator.hasNext()) {
                    Node button = (Node) buttonElementsIterator.next();
                    if (((Button) button).getText().equals(buttonText)) {
                        ((Button) button).disableProperty().bind(property);
                    }

                }
            }
        }
    }

    /**
     * This matches bindButtonDisableProperty but binds visibility instead.
     */
    protected void bindButtonVisibilityProperty(String buttonText, BooleanProperty property) {
        for (Iterator childIterator = getDialogPane().getChildren().iterator(); childIterator.hasNext(); ) {
            Node buttonNode = (Node) childIterator.next();
            if (buttonNode instanceof ButtonBar) {
                Iterator buttonElementsIterator = ((ButtonBar) buttonNode).getButtons().iterator();
                while (buttonElementsIterator.hasNext()) {
                    Node button = (Node) buttonElementsIterator.next();
                    if (((Button) button).getText().equals(buttonText)) {
                        ((Button) button).visibleProperty().bind(property);
                    }

                }
            }
        }
    }

    /**
     * Each resultIs method returns false here whatever button was pressed. Subclasses override the
     * ones that apply to map the result to their own buttons.
     */
    public boolean resultIsPrint(Optional<ButtonType> result) {
        return false;
    }
    public boolean resultIsSelected(Optional<ButtonType> result) {
        return false;
    }
    public boolean resultIsNew(Optional<ButtonType> result) {
        return false;
    }
    public boolean resultIsOk(Optional<ButtonType> result) {
        return false;
    }
    public boolean resultIsImport(Optional<ButtonType> result) {
        return false;
    }
    public boolean resultIsContinue(Optional<ButtonType> result) {
        return false;
    }

    /**
     * This only ever shrinks the scroll pane, and only when the stage height minus plus and adjust
     * is below MIN_MARGIN. For example, height 300, plus 100 and adjust 90 give 110, which is
     * below 120, so the preferred height becomes 300 - 120 - 100 = 80. Otherwise nothing changes.
     */
    public void setPrefHeight(Stage primaryStage, ScrollPane scrollPane, double adjust, double plus) {
        if ((primaryStage.getHeight() - plus - adjust) < MIN_MARGIN)  {
            scrollPane.setPrefHeight(primaryStage.getHeight() - MIN_MARGIN - plus);
        }
    }


}
