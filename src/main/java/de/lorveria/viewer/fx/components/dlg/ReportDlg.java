/*
 * Shows a resizable dialog that loads a table report layout from ReportDlg.fxml, fills its header
 * labels from a Voyage when one is passed, and prints the table across landscape A4 pages. The
 * constructor's FXML load must succeed first, since that load injects every @FXML field and yields
 * the scroll pane that adaptWidth later sizes. print scales the table pane to the printable width.
 * It then repeatedly sizes the table to one page of rows, prints the same pane and scrolls to the
 * next unprinted row. getStylePropertyValue briefly attaches a node under the content to read a
 * CSS value from the dialog's style sheets.
 */
package de.lorveria.viewer.fx.components.dlg;

import de.lorveria.viewer.common.format2.WeatherFormatter;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.fx.model.Voyage;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.CssParser;
import javafx.css.Declaration;
import javafx.css.ParsedValue;
import javafx.css.Rule;
import javafx.css.Selector;
import javafx.css.Style;
import javafx.css.StyleConverter;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.transform.Scale;
import javafx.stage.Stage;

public class ReportDlg extends BaseDialog
{
    /**
     * Root node loaded from the FXML; it is set only when loading succeeds, and adaptWidth relies
     * on it.
     */
    private ScrollPane scrollPane;

    public ReportDlg(final ResourceBundle bundle, final URL image, final WeatherFormatter formatter,
            final SimpleDateFormat dlgFormat, final Image graphic, final Image icon, final Image helpIcon,
            final Image printIcon, final Object data, final JsonObject help, final Stage primaryStage)
    {
        super(primaryStage, bundle, image, icon, helpIcon, null, printIcon);
        resizableProperty().setValue(true);
        final ButtonType done = new ButtonType(bundle.getString("button.done"), ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().addAll(done);
        // Key suffix chosen from the data type: a Voyage selects ".route" keys such as
        // dlg.tablebox.title.route, and anything else, null included, selects ".point".
        String type = ".point";
        if (data instanceof Voyage)
        {
            type = ".route";
        }
        setTitle(bundle.getString("dlg.tablebox.title" + type));
        setHeaderText(bundle.getString("dlg.tablebox.header" + type));
        setHelpAndPrint(bundle.getString("dlg.tablebox.help" + type));
        final Pane branding = (Pane) getDialogPane().lookup(".dialog-pane:header");
        final int brandWidth;
        if (branding != null)
        {
            // Width of the dialog not taken by the header pane, read once here; a 600 wide dialog
            // with a 500 wide header gives 100.
            brandWidth = (int) (getWidth() - branding.getWidth());
        }
        else
        {
            brandWidth = 0;
        }
        // Keeps the header pane's width tracking the dialog: with the gap of 100 above, resizing
        // to 800 sets min, max and pref width to 800 - 100 - 20 = 680. It only acts while the
        // dialog graphic is an HBox.
        widthProperty().addListener(new ChangeListener()
        {
            @Override
            public void changed(final ObservableValue arg0, final Object arg1, final Object arg2)
            {
                if (getGraphic() != null && getGraphic() instanceof HBox)
                {
                    branding.setMinWidth(getWidth() - brandWidth - 20);
                    branding.setMaxWidth(getWidth() - brandWidth - 20);
                    branding.setPrefWidth(getWidth() - brandWidth - 20);
                }
            }
        });
        final FXMLLoader cellLoader = new FXMLLoader();
        cellLoader.setResources(bundle);
        // With this dialog as controller, the loader injects the @FXML fields below and binds the
        // actionPrint handler; those fields stay null until load returns.
        cellLoader.setController(this);
        cellLoader.setLocation(getClass().getResource("ReportDlg.fxml"));
        try
        {
            scrollPane = (ScrollPane) cellLoader.load();
            if (graphic != null)
            {
                imageView.setImage(graphic);
                // Fit height is taken from the image height and fit width from its width.
                imageView.setFitHeight(graphic.getHeight());
                imageView.setFitWidth(graphic.getWidth());
            }
            if (data instanceof Voyage)
            {
                final Voyage node = (Voyage) data;
                name.setText(node.getName());
                title.setText(getTitle() + ":");
                etd.setText(dlgFormat.format(node.getDepartureTime()));
                // The calculation interval is truncated to whole hours, so 6.5 shows as 6 followed
                // by the bundle's hours word.
                step.setText(new Integer((int) node.getCalculationInterval()).toString() + " "
                        + bundle.getString("others.hours"));
                cbSpeedProfile.setSelected(node.isActiveSpeedProfile());
                // The separators follow the bundle's locale, while the digit pattern comes from
                // others.kts.pattern.
                final DecimalFormat df = (DecimalFormat) NumberFormat
                        .getNumberInstance(bundle.getLocale());
                df.applyPattern(bundle.getString("others.kts.pattern"));
                speed.setText(
                        df.format(node.getBaseSpeed()) + " " + bundle.getString("parameter.unit.knots"));
                // The report date is the time the dialog is built, not the departure time.
                date.setText(dlgFormat.format(new Date()));
                // Starts at page 1; print rewrites this label for each page it prints.
                page.setText(bundle.getString("others.print.pagenr") + " " + 1);
            }
            // Only reached when loading succeeded; on failure the error is logged and no content
            // is set.
            getDialogPane().setContent(scrollPane);
        }
        catch (final Exception e)
        {
            LogDispatcher.getInstance().log("Error loading table box: " + e.getMessage(), LogLevel.ERROR);
        }
    }

    @FXML
    private TableView voyageTableView;
    @FXML
    private BorderPane tablePane;
    @FXML
    private GridPane headerPane;
    @FXML
    private Label name;
    @FXML
    private Label title;
    @FXML
    private Label etd;
    @FXML
    private Label step;
    @FXML
    private Label speed;
    @FXML
    private Label date;
    @FXML
    private Label page;
    @FXML
    private CheckBox cbSpeedProfile;
    @FXML
    private ImageView imageView;

    public TableView getTableView()
    {
        return voyageTableView;
    }

    /**
     * Sizes the table to the sum of its current column widths plus 20, and the scroll pane to 30
     * beyond that; columns 100, 150 and 200 give 470 and 500.
     */
    public void adaptWidth()
    {
        double adaptWidth = 0;
        for (final Iterator iterator = voyageTableView.getColumns().iterator(); iterator.hasNext();)
        {
            final TableColumn tbc = (TableColumn) iterator.next();
            adaptWidth += tbc.getWidth();
        }
        voyageTableView.setPrefWidth(adaptWidth + 20);
        scrollPane.setPrefWidth(adaptWidth + 20 + 30);
    }

    @Override
    public boolean resultIsPrint(final Optional<ButtonType> result)
    {
        // Expects a present result, since get throws on an empty Optional. Done is CANCEL_CLOSE,
        // so only a button carrying OTHER data counts as print.
        final ButtonType button = result.get();
        return button.getButtonData() == ButtonBar.ButtonData.OTHER;
    }

    @Override
    protected void print()
    {
        // Scale starts as identity so the finally block can reset the same transform even when no
        // page was printed.
        double scale = 1.0;
        final Scale scaler = new Scale(scale, scale);
        try
        {
            final PrinterJob job = PrinterJob.createPrinterJob();
            // Nothing is printed when no job can be created or the user cancels the print dialog,
            // yet the finally block still closes the dialog.
            if (job != null && job.showPrintDialog(getOwner()))
            {
                final Printer printer = job.getPrinter();
                final PageLayout pageLayout = printer.createPageLayout(Paper.A4, PageOrientation.LANDSCAPE,
                        Printer.MarginType.DEFAULT);
                job.getJobSettings().setPageLayout(pageLayout);
                // Row height in unscaled table pixels, used both to count rows per page and to
                // size the table for each page.
                final int singleRowHeight = 35;
                final int size = voyageTableView.getItems().size();
                final Region fit = tablePane;
                // Scales the table pane to fill the printable width; 770 printable over a 1100
                // wide pane gives 0.7.
                scale = pageLayout.getPrintableWidth() / fit.getBoundsInParent().getWidth();
                scaler.setX(scale);
                scaler.setY(scale);
                fit.getTransforms().add(scaler);
                final double printableHeight = pageLayout.getPrintableHeight();
                final double headerHeight = headerPane.getHeight() * scale;
                final Node headerRow = voyageTableView.lookup(".column-header-background");
                final double headerRowHeight = headerRow.getBoundsInLocal().getHeight();
                // Height of a visible horizontal scroll bar, reserved on every page; it stays 0
                // when none is shown.
                int scrollHeight = 0;
                for (final Iterator localIterator = voyageTableView.lookupAll(".scroll-bar")
                        .iterator(); localIterator.hasNext();)
                {
                    final Object node = localIterator.next();
                    if (node instanceof ScrollBar)
                    {
                        final ScrollBar sb = (ScrollBar) node;
                        if (sb.getOrientation().equals(Orientation.HORIZONTAL) && sb.isVisible())
                        {
                            scrollHeight = (int) sb.getHeight();
                        }
                    }
                }
                // Rows that fit below the scaled header, the column header row and the scroll bar;
                // (540 - 70 - 25 - 0) / (35 * 0.7) = 18.16, truncated to 18.
                final int rowsPerPage = (int) ((printableHeight - headerHeight - headerRowHeight - scrollHeight)
                        / (singleRowHeight * scale));
                boolean more = true;
                voyageTableView.scrollTo(0);
                int rowsPrinted = 0;
                // At most 1 + size / rowsPerPage pages, and more ends the loop early: 40 rows at
                // 18 a page print 18, 18 and 4, while 36 rows stop after two pages.
                for (int page = 0; page < 1 + size / rowsPerPage && more == true; page++)
                {
                    int rows = rowsPerPage;
                    // The last page takes only the remaining rows, such as 40 - 36 = 4.
                    if (rows + rowsPrinted >= size)
                    {
                        rows = size - rowsPrinted;
                    }
                    voyageTableView.prefHeightProperty()
                            .set(headerRowHeight + scrollHeight + rows * singleRowHeight);
                    // Binding min and max to pref pins the table to exactly this height, so layout
                    // cannot stretch it beyond this page's rows.
                    voyageTableView.minHeightProperty().bind(voyageTableView.prefHeightProperty());
                    voyageTableView.maxHeightProperty().bind(voyageTableView.prefHeightProperty());
                    this.page.setText(bundle.getString("others.print.pagenr") + " " + (page + 1));
                    // The same pane is printed each time; between pages only the table height, its
                    // scroll position and the page label change.
                    job.printPage(fit);
                    rowsPrinted += rows;
                    if (rowsPrinted < size)
                    {
                        // Scrolls so the next page begins with the first unprinted row.
                        voyageTableView.scrollTo(rowsPrinted);
                    }
                    else
                    {
                        more = false;
                    }
                }
                job.endJob();
            }
        }
        catch (final Exception e)
        {
            LogDispatcher.getInstance().log("Print report " + e.getMessage(), LogLevel.ERROR);
        }
        finally
        {
            // Resetting the scale to 1 restores the on-screen size, because the transform stays in
            // the pane's transform list.
            scaler.setX(1.0);
            scaler.setY(1.0);
            voyageTableView.scrollTo(0);
            // The dialog closes after every print attempt, whether it printed, was cancelled or
            // failed.
            close();
        }
    }

    @FXML
    public void actionPrint(final ActionEvent e)
    {
        print();
    }

    /**
     * Adds the node with the extra style class to the content so CSS applies to it, reads the
     * declaration for key, then removes the node. The node goes into the content when that is a
     * Pane, else into the table pane. Returns null when no
     * declaration matches, and the last match wins.
     */
    protected Object getStylePropertyValue(final Node styleableNode, final String key,
            final String addStyleClass)
    {
        Object styleProp = null;
        // The extra class lets class selectors in the sheets match the node; it is left on the
        // node afterwards.
        styleableNode.getStyleClass().add(addStyleClass);
        styleHost().getChildren().add(styleableNode);
        // The declarations of the dialog's style sheets whose selectors match the node, in sheet
        // order.
        final List<Style> localProbList = new ArrayList<>();
        try
        {
            // Each sheet is parsed again on every call; a bad URL or parse error is logged and the
            // matches gathered so far are still used.
            for (final String sheet : getDialogPane().getStylesheets())
            {
                for (final Rule rule : new CssParser().parse(new URL(sheet)).getRules())
                {
                    for (final Selector selector : rule.getSelectors())
                    {
                        if (selector.applies(styleableNode))
                        {
                            for (final Declaration declaration : rule.getDeclarations())
                            {
                                localProbList.add(new Style(selector, declaration));
                            }
                        }
                    }
                }
            }
        }
        catch (final Exception e)
        {
            LogDispatcher.getInstance().log("Style sheet " + e.getMessage(), LogLevel.ERROR);
        }
        {
            final Iterator<Style> localIterator1 = localProbList.iterator();
            while (localIterator1.hasNext())
            {
                final Style entry = localIterator1.next();
                if (key.equals(entry.getDeclaration().getProperty()))
                {
                    final ParsedValue parsedValue = entry.getDeclaration().getParsedValue();
                    // Size keys go through the size converter with no font, so a converted size is
                    // returned rather than the raw parsed value.
                    if ("-fx-stroke-width".equals(key) || "-fx-min-width".equals(key)
                            || "-fx-pref-width".equals(key) || "-fx-pref-height".equals(key)
                            || "-fx-min-height".equals(key) || "-fx-max-width".equals(key)
                            || "-fx-max-height".equals(key) || "-fx-translate-x".equals(key)
                            || "-fx-translate-y".equals(key))
                    {
                        styleProp = StyleConverter.getSizeConverter().convert(parsedValue, null);
                    }
                    else if ("-fx-background-color".equals(key) || "-fx-background".equals(key))
                    {
                        // Background keys yield only the first paint of the list.
                        styleProp = new BackgroundConverter().convert(parsedValue, null);
                    }
                    else if ("-fx-font".equals(key))
                    {
                        styleProp = StyleConverter.getFontConverter().convert(parsedValue, null);
                    }
                    else
                    {
                        // Any other key returns the parsed value unconverted.
                        styleProp = parsedValue.getValue();
                    }
                }
            }
        }
        styleHost().getChildren().remove(styleableNode);
        return styleProp;
    }

    /**
     * ScrollPane is a Control, not a Pane, so while the loaded scroll pane is the content, the
     * node is added to tablePane.
     */
    private Pane styleHost()
    {
        final Node content = getDialogPane().getContent();
        return content instanceof Pane ? (Pane) content : tablePane;
    }

    /**
     * Converts a background value with the converter carried by the parsed value and keeps only
     * the first paint, so "red, blue" yields red; returns null when there is no converter or the
     * result is not a paint array.
     */
    private class BackgroundConverter extends StyleConverter<Object, Paint>
    {

        @Override
        public Paint convert(final ParsedValue<Object, Paint> value, final Font font)
        {
            final StyleConverter converter = value.getConverter();
            if (converter != null)
            {
                final Object nativeValue = converter.convert(value, font);
                if (nativeValue instanceof Paint[])
                {
                    return ((Paint[]) nativeValue)[0];
                }
            }
            return null;
        }
    }

}
