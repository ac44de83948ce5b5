/*
 * Tool window that wraps any given Pane. It loads a GridPane from FXML, places the content in it
 * and builds the scene through BaseTool.createScene.
 */
package de.lorveria.viewer.fx.components.tools;

import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.StageStyle;

public class SimplePaneTool extends BaseTool {
	public SimplePaneTool(ResourceBundle bundle, URL style, Image smallIcon, Image mediumIcon, String title, Pane content) {
		// Convenience form that defaults the window style to UTILITY.
		this(StageStyle.UTILITY, bundle, style, smallIcon, mediumIcon, title, content );
	}


	public SimplePaneTool(StageStyle stageStyle, ResourceBundle bundle, URL style, Image smallIcon, Image mediumIcon, String title, Pane content) {
		super(stageStyle);
		setTitle(title);
		
		FXMLLoader fxmlLoader = new FXMLLoader();
		fxmlLoader.setResources(bundle);
		fxmlLoader.setController(this);
		fxmlLoader.setLocation(getClass().getResource("SimplePaneTool.fxml"));
		
		try {
			GridPane pane = fxmlLoader.load();
			// Content goes into column 0, row 0 of the loaded grid, before the scene is created,
			// so sizeToScene counts it.
			pane.add(content, 0, 0 );
			createScene(style, pane);
		}
		catch (Exception e) {
			// The title goes into the message to tell apart failures from different windows.
			LogDispatcher.getInstance().log("Error loading simple pane tool titled '" + title + "': " + e.getMessage(), LogLevel.ERROR);
		}
	}

}
