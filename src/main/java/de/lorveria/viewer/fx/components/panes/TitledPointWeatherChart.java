/*
 * TitledPane subclass that adds no members and behaves exactly as a TitledPane.
 */
package de.lorveria.viewer.fx.components.panes;

import javafx.scene.control.TitledPane;

public class TitledPointWeatherChart extends TitledPane{
}
