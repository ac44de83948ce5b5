/*
 * Utility window that loads its FXML with itself as controller. It then hands the injected tree
 * view and a route property to a new RouteTree.
 */
package de.lorveria.viewer.fx.components.tools;

import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.fx.tree.RouteTree;
import de.lorveria.viewer.fx.model.Route;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.StageStyle;

public class RouteViewerTool extends BaseTool {
	
	@FXML
	private TreeView routeTreeView;

	public RouteViewerTool(ResourceBundle bundle, ObjectProperty<Route> routeProperty, URL style, Image smallIcon, Image mediumIcon) {
		super(StageStyle.UTILITY);
		// The title is a fixed string, not taken from the bundle.
		setTitle("Route Viewer");
		
		FXMLLoader fxmlLoader = new FXMLLoader();
		fxmlLoader.setResources(bundle);
		fxmlLoader.setController(this);
		fxmlLoader.setLocation(getClass().getResource("RouteViewerTool.fxml"));
		
		try {
			createScene(style, (GridPane) fxmlLoader.load());
			
			// The RouteTree receives the tree view and the route property, and no reference to it
			// is kept here.
			new RouteTree(bundle, routeTreeView, routeProperty);
		}
		catch (Exception e) {
			// On failure the window still exists but may lack a scene. The error is only logged.
			LogDispatcher.getInstance().log("Error loading route viewer: " + e.getMessage(), LogLevel.ERROR);
		}
	}
}
