/*
 * A table cell that shows one button, or nothing, depending on its Boolean item. The button's icon
 * is chosen from the action type and drawn from images loaded once for the whole class. The button
 * carries the cell as its user data, so one handler shared by many cells can ask getAction which
 * kind of button fired. Keyboard focus on the cell is passed on to the button.
 */
package de.lorveria.viewer.fx.components.cells;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Action-Button auf der Oberfläche
 *
 */
public class ActionButtonCell<S> extends TableCell<S, Boolean> {
    // Pfade
    private static final String ARROW_DOWN_PATH = "/de/lorveria/viewer/resources/images/gui/arrow_down_blue16.png";
    private static final String ARROW_UP_PATH = "/de/lorveria/viewer/resources/images/gui/arrow_up_blue16.png";
    private static final String EDIT_PATH = "/de/lorveria/viewer/resources/images/gui/Icons_editb.png";
    private static final String COPY_PATH = "/de/lorveria/viewer/resources/images/gui/Icons_copyb.png";
    private static final String RETURN_PATH = "/de/lorveria/viewer/resources/images/gui/Icons_redob.png";
    private static final String DELETE_PATH = "/de/lorveria/viewer/resources/images/gui/Icons_deleteb.png";
    private static final String EXPORT_PATH = "/de/lorveria/viewer/resources/images/gui/Icons Exportb.png";
    private static final String EXPORT_ROUTE_PATH = "/de/lorveria/viewer/resources/images/gui/Icons export b.png";

    // Bildchen
    private static final Image EDIT_IMAGE = new Image(ActionButtonCell.class.getResource(EDIT_PATH).toString());
    /**
     * The images are static, so they load when the class is initialized. If a path is not found,
     * getResource returns null and the toString call fails during class initialization.
     */
    private static final Image COPY_IMAGE = new Image(ActionButtonCell.class.getResource(COPY_PATH).toString());
    private static final Image RETURN_IMAGE = new Image(ActionButtonCell.class.getResource(RETURN_PATH).toString());
    private static final Image DELETE_IMAGE = new Image(ActionButtonCell.class.getResource(DELETE_PATH).toString());
    private static final Image EXPORT_IMAGE = new Image(ActionButtonCell.class.getResource(EXPORT_PATH).toString());
    private static final Image EXPORT_ROUTE_IMAGE = new Image(ActionButtonCell.class.getResource(EXPORT_ROUTE_PATH).toString());
    private static final Image DOWN_IMAGE = new Image(ActionButtonCell.class.getResource(ARROW_DOWN_PATH).toString());
    private static final Image UP_IMAGE = new Image(ActionButtonCell.class.getResource(ARROW_UP_PATH).toString());

    /**
     * Aktion
     *
     */
    public static enum ActionType {
        /** Hoch in der Liste. */
        UP,
        /** Runter in der Liste. */
        DOWN,
        /** Zum editieren. */
        EDIT,
        /** Zum kopieren. */
        COPY,
        /** Änderungen rückgängig. */
        RETURN,
        /** Zum löschen. */
        DELETE,
        /** Zum Exportieren. */
        EXPORT,
        /** Zum Exportieren als Routenfile. */
        EXPORT_ROUTE
    }

    /**
     * There is one button per cell instance. It is reused on every updateItem call and only
     * attached or detached as the graphic.
     */
    private final Button button = new Button();
    /**
     * This is fixed at construction and only read back through getAction.
     */
    private ActionType action;
    /**
     * This stays null when the cell is built without tooltip text.
     */
    private Tooltip tooltip;

    /**
     * CTOR zum Anlegen ohne Tooltip.
     * 
     * @param pActionHandler Zum Ausführen.
     * @param pActionType Was soll passieren?
     */
    public ActionButtonCell(EventHandler<ActionEvent> pActionHandler, ActionType pActionType) {
        // Passing null means no Tooltip is created or attached to the button.
        this(pActionHandler, pActionType, null);
    }

    /**
     * CTOR zum Anlegen mit Tooltip.
     * 
     * @param pActionHandler Zum Ausführen.
     * @param pActionType Was soll passieren?
     * @param pToolTip Tool-Tip zum Icon.
     */
    public ActionButtonCell(EventHandler<ActionEvent> pActionHandler, ActionType pActionType, String pToolTip) {
        // Merken.
        action = pActionType;

        // Icon zur Aktion.
        ImageView tIV = null;
        // Each action shares one Image, but each cell gets its own ImageView because a scene graph
        // node can have only one parent. A null action type throws NullPointerException at this
        // switch.
        switch (pActionType) {
        case EDIT:
            tIV = new ImageView(EDIT_IMAGE);
            break;
        case COPY:
            tIV = new ImageView(COPY_IMAGE);
            break;
        case RETURN:
            tIV = new ImageView(RETURN_IMAGE);
            break;
        case DELETE:
            tIV = new ImageView(DELETE_IMAGE);
            break;
        case EXPORT:
            tIV = new ImageView(EXPORT_IMAGE);
            break;
        case EXPORT_ROUTE:
            tIV = new ImageView(EXPORT_ROUTE_IMAGE);
            break;
        case DOWN:
            tIV = new ImageView(DOWN_IMAGE);
            break;
        case UP:
            tIV = new ImageView(UP_IMAGE);
            break;
        default:
            break;
        }
        if (tIV != null) {
            // The icon is scaled to 24 by 24 pixels whatever the size of the source image.
            tIV.setFitWidth(24);
            tIV.setFitHeight(24);
            button.setGraphic(tIV);
        }

        // Tooltip?
        if (pToolTip != null) {
            // Ja, setzen.
            tooltip = new Tooltip(pToolTip);
            button.setTooltip(tooltip);
        }

        // Aktion
        button.setOnAction(pActionHandler);
        // The handler can reach the cell through the event source, for example ((ActionButtonCell)
        // ((Button) event.getSource()).getUserData()).getAction().
        button.setUserData(this);

        setAlignment(Pos.CENTER);

        // When the cell itself gains focus, focus moves on to the button, so keyboard input goes
        // to the button rather than staying on the cell.
        focusedProperty().addListener((value, oldValue, focused) -> {
            if (focused) {
                button.requestFocus();
            }
        });
    }

    /**
     * @return Die zurückgehaltene Aktion.
     */
    public ActionType getAction() {
        return action;
    }

    @Override
    protected void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        // A true item shows the button, while false or an empty row shows nothing. Comparing item
        // with false unboxes it, so a null item in a non-empty cell throws NullPointerException.
        if ((empty) || (item == false)) {
            setGraphic(null);
        } else {
            setGraphic(button);
        }
    }
}
