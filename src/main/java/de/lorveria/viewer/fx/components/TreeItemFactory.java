/*
 * Mirrors a Node2 hierarchy as a JavaFX TreeItem tree and keeps the expanded state in step both
 * ways. buildTree copies each node's expanded flag onto its new item, and the handler from
 * expansionHandler writes an item's expanded state back into its Node2 value. selectMarked walks a
 * built tree and selects the items whose Node2 is marked selected. The handler casts item values
 * to Node2, so it belongs only on trees built from Node2 values.
 */
package de.lorveria.viewer.fx.components;

import de.lorveria.viewer.common.model.Node2;

import javafx.event.EventHandler;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TreeItem;

public class TreeItemFactory {

	/**
	 * Recurses once per node, so the stack depth equals the depth of the Node2 tree.
	 */
	public static TreeItem<Node2> buildTree(Node2 rootNode) {
		
		TreeItem<Node2> node = new TreeItem<>(rootNode);

		rootNode.getChildren().forEach ( (childNode) -> {
			TreeItem<Node2> child = buildTree( childNode);
			node.getChildren().add(child);
			child.setExpanded( childNode.isExpanded() );
		});

		node.setExpanded(rootNode.isExpanded());
		return node;
	}
	
	
	public static EventHandler<TreeItem.TreeModificationEvent<Object>> expansionHandler() {
		EventHandler<TreeItem.TreeModificationEvent<Object>> handler =  new EventHandler<TreeItem.TreeModificationEvent<Object>>() {
	          @Override
			public void handle(TreeItem.TreeModificationEvent<Object> e) {
	        	  ((Node2)e.getTreeItem().getValue()).setExpanded(e.getTreeItem().isExpanded());
	          }
	      };
		return handler;
	}
	
	/**
	 * Visits children before their parent. With a single-selection model each select replaces the
	 * last one, so a marked parent wins over its marked descendants.
	 */
	public static  void selectMarked ( TreeItem<Node2> node, MultipleSelectionModel<TreeItem<Node2>> selectionModel) {
		Node2 n2 = node.getValue();
		
		node.getChildren().forEach( (childNode) -> {
			selectMarked ( childNode, selectionModel);
		});
		
		if ( n2.isSelected() ) {
			selectionModel.select(node);
		}
	}
}
