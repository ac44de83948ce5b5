/*
 * Stage base for tool windows. A subclass passes its root and stylesheet to createScene, which
 * makes the window non-modal, always on top and sized to its content. It also carries the window
 * position from each hide to the next show.
 */
package de.lorveria.viewer.fx.components.tools;

import java.net.URL;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class BaseTool extends Stage {
    /**
     * Position saved on hiding. Both stay null until the first hide, so the first show uses
     * default placement.
     */
    private Double x, y;
	
	public BaseTool() {
		super();
	}

	public BaseTool(StageStyle stageStyle) {
		super(stageStyle);
	}

	protected void createScene(URL style, Parent root) {
		Scene scene = new Scene(root);
		scene.getStylesheets().add(style.toExternalForm());
		setAlwaysOnTop(true);
		setScene(scene);
		sizeToScene();
		initModality(Modality.NONE);
		setOnHiding( event -> {
			x = xProperty().getValue();
			y = yProperty().getValue();
		});
		setOnShowing( event -> {
			if(x != null) {
				setX(x);
				setY(y);
			}
		});
	}
}
