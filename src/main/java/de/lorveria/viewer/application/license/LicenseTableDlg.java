/*
 * Builds a dialog table of License entries. The constructor creates the columns, chooses which of
 * them to show by the product type in AppSettings, and sorts by id through a SortedList bound to
 * the table's comparator. It also installs a row factory that gives each row a style class by the
 * license's validity and by whether it equals the selected license. The delete column, shown only
 * for SP_WW, routes button clicks to DeleteLicenseHandler, which looks up the clicked license by
 * row index, moves its file aside as a .bak backup or deletes it, and drops the license from the
 * inherited items list.
 */
package de.lorveria.viewer.application.license;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.config.AppSettings.ProductType;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;
import de.lorveria.viewer.common.model.License;
import de.lorveria.viewer.fx.components.cells.ActionButtonCell;
import de.lorveria.viewer.fx.components.cells.ActionButtonCell.ActionType;
import de.lorveria.viewer.fx.components.cells.TableViewController;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumn.SortType;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class LicenseTableDlg extends TableViewController<License> {
	
	/**
	 * aSelected marks the license to highlight, _product is passed to License.isValid for every
	 * row, and aFormat renders the creation-time column.
	 */
	public LicenseTableDlg(ResourceBundle aResources, URL aLocation, Image aHeaderImage, Image aIcon,
			TableView<License> aTableView, ObservableList<License> aList, ObjectProperty<License> aSelected, String _product,
			SimpleDateFormat aFormat, Stage aStage) {
		super(aStage, aResources, aLocation, aHeaderImage, aIcon, aTableView, aList);
		
		TableColumn<License, Integer> tblIdColumn = new TableColumn<>(aResources.getString("dlg.about.license.details.column.id"));
		tblIdColumn.setSortable(true);
		// The id column is made the initial sort key below, so the table first opens with the
		// highest id on top.
		tblIdColumn.setSortType(SortType.DESCENDING);
		tblIdColumn.setEditable(false);
		tblIdColumn.setPrefWidth(40);
		// PropertyValueFactory finds the value by reflection through an idProperty() method or a
		// getId() getter on License; the other string keys work the same way.
		tblIdColumn.setCellValueFactory(new PropertyValueFactory<License, Integer>("id"));

		TableColumn<License, String> tblCustomerIdColumn = new TableColumn<>(aResources.getString("dlg.about.license.details.column.customerId"));
		tblCustomerIdColumn.setSortable(true);
		tblCustomerIdColumn.setSortType(SortType.DESCENDING);
		tblCustomerIdColumn.setEditable(false);
		tblCustomerIdColumn.setPrefWidth(40);
		tblCustomerIdColumn.setCellValueFactory(new PropertyValueFactory<License, String>("customerId"));

		TableColumn<License, String> tblCustomerNameColumn = new TableColumn<>(aResources.getString("dlg.about.license.details.column.customerName"));
		tblCustomerNameColumn.setSortable(true);
		tblCustomerNameColumn.setSortType(SortType.DESCENDING);
		tblCustomerNameColumn.setEditable(false);
		tblCustomerNameColumn.setPrefWidth(150);

		tblCustomerNameColumn.setCellValueFactory(new PropertyValueFactory<License, String>("customerName"));

		TableColumn<License, String> tblCreationTimeColumn = new TableColumn<>(aResources.getString("dlg.about.license.details.column.creationTime"));
		tblCreationTimeColumn.setSortable(true);
		tblCreationTimeColumn.setEditable(false);
		tblCreationTimeColumn.setPrefWidth(150);
		// Creation times are shown as text produced by aFormat, so this column sorts by that text
		// rather than by the date.
		tblCreationTimeColumn.setCellValueFactory((aValue) -> {
			Date date = ((CellDataFeatures<License, String>) aValue).getValue().getCreationTime();
			return new SimpleStringProperty(aFormat.format(date));
		});

		TableColumn<License, String> tblFromColumn = null;
		TableColumn<License, String> tblUntilColumn = null;
		if (AppSettings.getInstance().isMultiPoint())
		{
			tblFromColumn = new TableColumn<>(aResources.getString("dlg.about.license.details.column.from"));
			tblFromColumn.setSortable(true);
			tblFromColumn.setEditable(false);
			tblFromColumn.setPrefWidth(140);
			tblFromColumn.setCellValueFactory((aValue) -> {
				Date date = ((CellDataFeatures<License, String>) aValue).getValue().getValidFrom();
				return new SimpleStringProperty(aFormat.format(date));
			});

			tblUntilColumn = new TableColumn<>(aResources.getString("dlg.about.license.details.column.until"));
			tblUntilColumn.setSortable(true);
			tblUntilColumn.setEditable(false);
			tblUntilColumn.setPrefWidth(140);
			tblUntilColumn.setCellValueFactory((aValue) -> {
				Date date = ((CellDataFeatures<License, String>) aValue).getValue().getValidUntil();
				return new SimpleStringProperty(aFormat.format(date));
			});
		}


		TableColumn<License, Integer> tblMaxSubscriptionsColumn = new TableColumn<>(aResources.getString("dlg.about.license.details.column.maxSubscriptionsNumber"));
		// The limit columns and the product-type column cannot be sorted by clicking their
		// headers.
		tblMaxSubscriptionsColumn.setSortable(false);
		tblMaxSubscriptionsColumn.setEditable(false);
		tblMaxSubscriptionsColumn.setPrefWidth(85);
		tblMaxSubscriptionsColumn.setCellValueFactory(new PropertyValueFactory<License, Integer>("maxSubscriptionsNumber"));

		TableColumn<License, Integer> tblMaxRequestsColumn = new TableColumn<>(aResources.getString("dlg.about.license.details.column.maxRequestsNumber"));
		tblMaxRequestsColumn.setSortable(false);
		tblMaxRequestsColumn.setEditable(false);
		tblMaxRequestsColumn.setPrefWidth(85);
		tblMaxRequestsColumn.setCellValueFactory(new PropertyValueFactory<License, Integer>("maxRequestsNumber"));

		TableColumn<License, Integer> tblMaxFileSizeColumn = new TableColumn<>(aResources.getString("dlg.about.license.details.column.maxWODFileSize"));
		tblMaxFileSizeColumn.setSortable(false);
		tblMaxFileSizeColumn.setEditable(false);
		tblMaxFileSizeColumn.setPrefWidth(85);
		tblMaxFileSizeColumn.setCellValueFactory(new PropertyValueFactory<License, Integer>("maxWODFileSize"));

		TableColumn<License, String> tblProductType = new TableColumn<>(aResources.getString("dlg.about.license.details.column.mode"));
		tblProductType.setSortable(false);
		tblProductType.setEditable(false);
		tblProductType.setPrefWidth(60);
		tblProductType.setCellValueFactory(new PropertyValueFactory<License, String>("productType"));
		
		DeleteLicenseHandler handler = new DeleteLicenseHandler();
		TableColumn<License, Boolean> tblDeleteColumn = new TableColumn<>();
		tblDeleteColumn.setSortable(false);
		tblDeleteColumn.setMinWidth(30);
		// The cell value is a constant true; the cell factory builds an ActionButtonCell for the
		// DELETE action, and all rows share the single handler created above.
		tblDeleteColumn.setCellValueFactory((aValue) -> {
			return new SimpleBooleanProperty(true);
		});
		tblDeleteColumn.setCellFactory((aValue) -> new ActionButtonCell<License>(handler, ActionType.DELETE));

		// Only the SP_WW product shows the delete column; every other product gets the same eight
		// columns without it.
		if (AppSettings.getInstance().getProduct() == ProductType.SP_WW)
		{
			aTableView.getColumns()
			.addAll(new TableColumn[] { tblIdColumn, tblCustomerIdColumn, tblCustomerNameColumn,
					tblCreationTimeColumn, tblProductType, tblMaxSubscriptionsColumn, tblMaxRequestsColumn,
					tblMaxFileSizeColumn, tblDeleteColumn });
		}
		else
		{
			aTableView.getColumns()
			.addAll(new TableColumn[] { tblIdColumn, tblCustomerIdColumn, tblCustomerNameColumn,
					tblCreationTimeColumn, tblProductType, tblMaxSubscriptionsColumn, tblMaxRequestsColumn,
					tblMaxFileSizeColumn });
		}
		
		aTableView.getSortOrder().addAll(tblIdColumn);
		// Items are wrapped in a SortedList whose comparator follows the table's, so clicking a
		// header re-sorts the view while aList keeps its own order.
		SortedList<License> sortedList = new SortedList<>(aList);
		sortedList.comparatorProperty().bind(aTableView.comparatorProperty());
		aTableView.setItems(sortedList);
		
		aTableView.setRowFactory((aTableViewValue) -> {
			TableRow<License> row = new TableRow<>();

			// Rows are reused for different items while scrolling, so all four status classes are
			// removed first; otherwise a row would keep the class of a license it showed earlier.
			row.itemProperty().addListener((aValue, aOld, aNew) -> {
				row.getStyleClass().remove("table-row-cell-highlight");
				row.getStyleClass().remove("table-row-cell-highlight-light");
				row.getStyleClass().remove("table-row-cell-invalid");
				row.getStyleClass().remove("table-row-cell-old");
				// An empty row gets a null item, which fails this check and leaves the row without
				// any status class.
				if (aNew instanceof License)
				{
					License model = (License) aNew;
					Date now = null;
					// now stays null outside multi-point mode, and isValid decides what a null
					// time means.
					if (AppSettings.getInstance().isMultiPoint())
					{
						now = new Date();
					}
					// Example: a valid license equal to the selected one gets
					// table-row-cell-highlight, another valid one gets
					// table-row-cell-highlight-light, and an invalid one gets table-row-cell-old
					// when isTooOldNow is true or table-row-cell-invalid otherwise.
					if (model.isValid(now, _product) && (aSelected.get() != null) && (aSelected.get().equals(model)))
					{
						row.getStyleClass().add("table-row-cell-highlight");
					}
					else
					{
						if (!model.isValid(now, _product))
						{
							if (model.isTooOldNow())
							{
								row.getStyleClass().add("table-row-cell-old");
							}
							else
							{
								row.getStyleClass().add("table-row-cell-invalid");
							}
						}
						else
						{
							row.getStyleClass().add("table-row-cell-highlight-light");
						}
					}
				}
			});
			return row;
		});
	}
	
	/**
	 * Handles clicks on the delete buttons; it expects the clicked Button's user data to hold the
	 * ActionButtonCell it belongs to and ignores any other source.
	 */
	private class DeleteLicenseHandler implements EventHandler<ActionEvent> {
		@SuppressWarnings("unchecked")
		@Override
		public void handle(ActionEvent aE) {
			
			Object owner = aE.getSource();
			
			if (owner instanceof Button)
			{
				Object parentContainer = ((Button) owner).getUserData();
				
				if (parentContainer instanceof ActionButtonCell<?>)
				{
					ActionButtonCell<License> container = (ActionButtonCell<License>) parentContainer;
					// The row index counts in the table's current, sorted items, so the license is
					// taken from that same list and matches the row that was clicked.
					int index = container.getTableRow().getIndex();
					
					License license = table.getItems().get(index);
					
					ActionType type = container.getAction();
					
					if (type == ActionType.DELETE)
					{
						File fileToDelete = new File(license.getPath());

						try
						{
							// Example: a license file at licenses/a.lic is backed up as
							// licenses/a.lic.bak next to it.
							String backupName = license.getPath() + ".bak";
							
							// an existing backup is kept and the file itself is deleted, otherwise the file becomes the backup
							boolean deleted = new File(backupName).exists();
							if (deleted)
							{
								fileToDelete.delete();
							}
							else
							{
								deleted = fileToDelete.renameTo(new File(backupName));
							}
							// On success the removal is logged and the license is dropped from
							// items; otherwise a warning alert built from the
							// dlg.about.license.alert texts is shown.
							if (deleted)
							{
								LogDispatcher.getInstance().log("Removed license file " + license.getName(), LogLevel.INFO);
								items.remove(license);
							}
							else
							{
								new AlertDlg(Alert.AlertType.WARNING, resources, location, secondImage,
										resources.getString("dlg.about.license.alert.title"),
										resources.getString("dlg.about.license.alert.header"),
										resources.getString("dlg.about.license.alert.txt"), stage).showAndWait();
							}
						}
						catch (Exception _e)
						{
							// Any exception while handling the file shows the second warning, with
							// the exception message appended to its text.
							new AlertDlg(Alert.AlertType.WARNING, resources, location, secondImage,
									resources.getString("dlg.about.license2.alert.title"),
									resources.getString("dlg.about.license2.alert.header"),
									resources.getString("dlg.about.license2.alert.txt") + _e.getMessage(),
									stage).showAndWait();
						}
					}
				}
			}
		}					
	}
}
