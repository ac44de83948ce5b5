/*
 * Utility window that shows log output. After the FXML is loaded into this controller, a choice
 * box sets the minimum level. Each logChanged call appends the dispatcher's current content when
 * the level passes that minimum. The text area is sized from its preferred size and then follows
 * the stage size.
 */
package de.lorveria.viewer.fx.components.tools;

import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.common.log.LogListener;
import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.StageStyle;

public class LogViewTool extends BaseTool implements LogListener {
    @FXML
    private TextArea logArea;
	@FXML
	private ChoiceBox<LogLevel> choiceBoxLevel;
	@FXML
	private Region region;
    
	/**
	 * Starts at INFO and becomes bound to the choice box selection in the constructor. After that
	 * it can only be read.
	 */
	private ObjectProperty<LogLevel> minLevel = new SimpleObjectProperty<LogLevel>(LogLevel.INFO);
    
	public LogViewTool(ResourceBundle bundle, URL style, Image smallIcon, Image mediumIcon) {
		super(StageStyle.UTILITY);
		setTitle(bundle.getString("tools.logViewer.title"));
		
		FXMLLoader fxmlLoader = new FXMLLoader();
		fxmlLoader.setResources(bundle);
		fxmlLoader.setController(this);
		fxmlLoader.setLocation(getClass().getResource("LogViewTool.fxml"));
		
		try {
			// load() must run first: it injects logArea, choiceBoxLevel and region, which the
			// following lines use.
			createScene(style, (GridPane) fxmlLoader.load());
			choiceBoxLevel.getItems().addAll(LogLevel.values());
			choiceBoxLevel.getSelectionModel().select(minLevel.get());
			// Binding happens after the select call, so the initial value stays INFO. A bound
			// property cannot be set directly, so this order matters.
			minLevel.bind(choiceBoxLevel.getSelectionModel().selectedItemProperty());
            HBox.setHgrow(region, Priority.ALWAYS);
            
            // lock text area to the tool stage
            setWidth(logArea.prefWidthProperty().get());
            setHeight(logArea.prefHeightProperty().get());
            logArea.prefWidthProperty().bind(this.widthProperty());
            logArea.prefHeightProperty().bind(this.heightProperty());
            
		}
		catch (Exception e) {
			// Load errors go through the same dispatcher this window listens to.
			LogDispatcher.getInstance().log("Error loading log viewer: " + e.getMessage(), LogLevel.ERROR);
		}
	}

	@FXML
	void clear(ActionEvent event) {
		logArea.clear();
	}

	@Override
	public void logChanged(LogLevel logLevel) {
		// The comparison uses declaration order. A level passes when it is declared at or after
		// the selected minimum, so with WARN selected, INFO is skipped and ERROR passes.
		if( logLevel.ordinal() >= minLevel.get().ordinal()) {
			// The appended text is the dispatcher's current content, not text passed in with the
			// call.
			logArea.appendText(LogDispatcher.getInstance().getContent() + "\n");
			if(logLevel.ordinal() >= LogLevel.ERROR.ordinal() && AppSettings.getInstance().getProduct() == ProductType.MP_WW) {
			}
		}
	}

	@Override
	public void exit() {
		close();
	}
}
