/*
 * Shows the market order list as an editable Swing tree in which event nodes and order nodes each
 * get a purpose-built row panel, and reacts to the checkbox and details button inside those rows.
 * loadWindowView builds the tree over the tool's order list and installs a renderer and an editor,
 * both of which call getTreeCellRenderer. That method builds a fresh panel on every call and
 * stores its child widgets in shared instance fields before filling them from the node. Each order
 * checkbox and button is named with the order id, so handleActionEvent can find the order again
 * and either open its detail view or update the tool's checked orders. loadWindowView must run
 * before any method that touches the tree field.
 */
package com.torberel.core.manage.order;

import com.torberel.core.system.SystemEvent;
import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WindowViewListener;
import com.torberel.core.ui.common.DialogStopPane;
import com.torberel.core.ui.common.StudioInfoDialogPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class OrderManageContentForm extends WindowForm
{

 private static final long serialVersionUID = 0;
 
 /**
  * These tags are passed to the details button and the checkbox when they are created, and
  * handleActionEvent compares the event's action command against them to tell the two controls
  * apart.
  */
 private static final String CTagViewMarketOrder = "view-market-order";
 private static final String CTagMarkMarketOrder = "mark-market-order";

 private static final Color background = Color.white;
 private static final Color eventItemForegroundColor = new Color(0, 0, 143);
 private static final Color orderItemForegroundColor = Color.BLACK;
 private static final Color verifiedItemForegroundColor = new Color(13, 116, 6);
 private static final Color erroredItemForegroundColor = new Color(185, 0, 0);
 private static final Color warnedItemForegroundColor = new Color(244, 122, 0);

 private static final Font eventItemFont = new Font("SansSerif", Font.BOLD, 12);

 private static final Font orderItemFont = new Font("SansSerif", Font.PLAIN, 12);
 private static final Font verifiedStatusTextFont = new Font("SansSerif", Font.BOLD, 11);
 private static final Font warnedOrErroredStatusTextFont = new Font("SansSerif", Font.BOLD | Font.ITALIC, 11);
 private static final Font dropshippingTextFont = new Font("SansSerif", Font.ITALIC, 11);

 private static final String TextCatalogOrdersTbx = "Catalog Orders";

 /**
  * Base size for a rendered row: the width starts at 500 and is cut by this tab once for event
  * rows and four times for order rows, while the height of 11 is only a placeholder that is
  * replaced by the panel's preferred height.
  */
 private int RenderCellTab = 10;
 private int RenderCellWdt = 500;
 private int RenderCellHgt = 11;

 /**
  * Serves both as the tree model and as the lookup from order id to order in handleActionEvent.
  */
 MarketOrderList mMarketOrderList;

 OrderManageTool mOrderManageTool;

 OrderManageToolWindow mOrderManagePane;

 private JTree mCatalogOrdersTbx;
 
 private JScrollPane jScroll;
 
 class MarketOrderTreeCellRenderer implements TreeCellRenderer
 {
  private static final long serialVersionUID = 0;
  
  /**
   * Delegates to the form's shared builder, so rendered and edited rows use the same layout code.
   */
  public Component getTreeCellRendererComponent(JTree tree, Object object, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
   Component cellComponent = getTreeCellRenderer(tree, object, isSelected, expanded, leaf, row, hasFocus);
   return cellComponent;
  }
 }

 /**
  * Makes rows editable so the live checkbox and button inside an order row can receive clicks. The
  * row built for editing is the same kind of panel the renderer draws.
  */
 static class MarketOrderListCellEditor extends AbstractCellEditor implements TreeCellEditor
 {
  private static final long serialVersionUID = 1;

  /**
   * Holds the node last passed in for editing; getCellEditorValue returns that node unchanged, so
   * an edit never replaces the node.
   */
  Object value;

  private Component cellComponent;

  final OrderManageContentForm outerForm;

  MarketOrderListCellEditor(OrderManageContentForm form)
  {
   outerForm = form;
   cellComponent = null;
  }

  public Component getTreeCellEditorComponent(JTree tree, Object object, boolean isSelected, boolean expanded, boolean leaf, int row)
  {
   value = object;
   // hasFocus is passed as true because the editor is only asked for a component when the row is
   // being interacted with.
   cellComponent = outerForm.getTreeCellRenderer(tree, object, isSelected, expanded, leaf, row, true);
   return cellComponent;
  }

  public Object getCellEditorValue()
  {
   return value;
  }
 }


 /**
  * Overwritten on every render call by the load methods and getTreeCellRenderer, so they always
  * point at the widgets of the most recently built row, not at any row still shown.
  */
 SystemEvent eventItem = null;
 JLabel systemEventLbl = null;
 JLabel dropShippingLbl = null;
 
 MarketOrder orderItem = null;
 JFormattedTextField orderDateFldComponent = null;
 JFormattedTextField orderTotalFldComponent = null;
 JCheckBox orderChkComponent = null;
 JLabel orderIconLblComponent = null;
 JLabel orderLblComponent = null;
 JButton orderInfoBtnComponent = null;
 
 /**
  * Builds a new panel for one tree node: a system event header, a market order row with its status
  * messages, or an empty form for any other node. The panel's width is fixed from RenderCellWdt
  * and its height comes from its own preferred size.
  */
 public Component getTreeCellRenderer(JTree tree, Object object, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus)
 {
  WindowForm retForm = null;
  
  Dimension dimension = new Dimension(RenderCellWdt, RenderCellHgt);

  if (object instanceof SystemEvent)
  {
   retForm = loadSystemEventForm();
   eventItem = (SystemEvent) object;
   // A blank or whitespace-only event name falls back to the event's home value as the header
   // text.
   if (eventItem.getName().trim().length() == 0)
   {
    systemEventLbl.setText(eventItem.getHome());
   }
   else
   {
    systemEventLbl.setText(eventItem.getName());
   }
   // The preference is parsed with Boolean.valueOf, so a missing or unrecognised value counts as
   // false and the notice stays blank.
   boolean dropShippingOn = Boolean.valueOf(OrderManageConfigData.getOMPref("is-drop-shipping-enabled")).booleanValue();
   if (dropShippingOn && !mOrderManageTool.getStudioCatalogManager().catalog().hasOrderShipToInfoSupport())
   {
    dropShippingLbl.setText("-- Drop shipping unavailable. All products will ship to your studio.");
   }
   // An expanded event gets a one-pixel bottom rule in the event color that sets it apart from the
   // orders below it.
   if (expanded)
   {
    retForm.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, eventItemForegroundColor));
   }
   // For example, 500 minus 10 makes an event row 490 wide.
   dimension.width -= RenderCellTab;
  }
  else if (object instanceof MarketOrder)
  {
   retForm = loadMarketOrderForm();
   orderItem = (MarketOrder) object;
   
   
   if (orderItem.getOrderIden().equals("999338"))
   {
    int i = 0;
    i++;
   }
   
   
   // One row of the status sub-form is reserved for each error, each warning and one more for a
   // non-null current status message.
   int totalRows = 0;
   
   ArrayList errorMsgs = new ArrayList();
   ArrayList warningMsgs = new ArrayList();
   errorMsgs = orderItem.getErrorStatusMessages(false);
   int numErrors = errorMsgs.size();
   warningMsgs = orderItem.getWarningStatusMessages(false);
   int numWarnings = warningMsgs.size();
   
   totalRows = numErrors + numWarnings;
   
   String statusMsg = orderItem.getCurrentStatusMessage();
   if (statusMsg != null)
   {
    totalRows += 1;
   }
   
   // The order id is stored as the component name so handleActionEvent can map a click back to its
   // order.
   orderChkComponent.setName(orderItem.getOrderIden());
   orderChkComponent.setEnabled(orderItem.canOrderCheckboxBeActive());
   // The checkbox state is read from the tool's checked orders on every render, so the tool, not
   // the widget, holds the selection.
   orderChkComponent.setSelected(mOrderManageTool.containsCheckMarkedOrder(orderItem));
   // Cleared or uploaded orders show the verified icon whatever their messages; otherwise errors
   // win over warnings, and an order with neither is also verified.
   if (orderItem.getOrderCleared() || orderItem.getOrderUploaded())
   {
    orderIconLblComponent.setIcon(mOrderManageTool.mOrdersStatusIconVerified);
   }
   else
   {
    if (orderItem.containsErrors())
    {
     orderIconLblComponent.setIcon(mOrderManageTool.mOrdersStatusIconStopped);
    }
    else if (orderItem.containsWarnings())
    {
     orderIconLblComponent.setIcon(mOrderManageTool.mOrdersStatusIconPaused);
    }
    else
    {
     orderIconLblComponent.setIcon(mOrderManageTool.mOrdersStatusIconVerified);
    }
   }
   orderLblComponent.setText(orderItem.getOrderName());
   orderDateFldComponent.setValue(new Long(orderItem.getCreateDate()));
   orderTotalFldComponent.setValue(orderItem.getOrderTotalDue());
   // An incomplete studio profile takes priority over every order state, so the button then shows
   // the profile setup icon instead of a status icon.
   if (!mOrderManageTool.getStudioProfile().isProfileIntact())
   {
    orderInfoBtnComponent.setIcon(mOrderManageTool.mOrderSetupStudioProfileIcon);
   }
   else if (orderItem.getOrderCleared() || orderItem.getOrderUploaded())
   {
    orderInfoBtnComponent.setIcon(mOrderManageTool.mOrdersViewDetailsButtonIconVerified);
   }
   else
   {
    if (orderItem.containsErrors())
    {
     orderInfoBtnComponent.setIcon(mOrderManageTool.mOrdersViewDetailsButtonIconStopped);
    }
    else if (orderItem.containsWarnings())
    {
     orderInfoBtnComponent.setIcon(mOrderManageTool.mOrdersViewDetailsButtonIconPaused);
    }
    else
    {
     orderInfoBtnComponent.setIcon(mOrderManageTool.mOrdersViewDetailsButtonIconVerified);
    }
   }
   orderInfoBtnComponent.setName(orderItem.getOrderIden());
   // Status messages go into a one-column nested form. Messages are placed by a running row
   // counter, errors first, then warnings, then the current status.
   WindowForm statusMsgForm = loadWindowForm();
   statusMsgForm.setBackground(background);
   for (int i = 0; i < totalRows; i++)
   {
    statusMsgForm.insertRow(i, -2.0);
   }
   statusMsgForm.insertColumn(0, -2.0);
   int rowCounter = 0;
   // For example, two errors, one warning and a status message give four rows: errors at 0,0 and
   // 0,1, the warning at 0,2 and the status at 0,3.
   if (numErrors > 0)
   {
    for (Iterator itr = errorMsgs.iterator(); itr.hasNext();)
    {
     String message = new StringBuffer("Error: ").append((String) itr.next()).toString();
     JLabel msgLbl = statusMsgForm.loadLblComponent(message, new StringBuffer("0,").append(rowCounter).toString());
     msgLbl.setFont(warnedOrErroredStatusTextFont);
     msgLbl.setForeground(erroredItemForegroundColor);
     rowCounter++;
    }
   }
   if (numWarnings > 0)
   {
    for (Iterator itr = warningMsgs.iterator(); itr.hasNext();)
    {
     String message = new StringBuffer("Warning: ").append((String) itr.next()).toString();
     JLabel msgLbl = statusMsgForm.loadLblComponent(message, new StringBuffer("0,").append(rowCounter).toString());
     msgLbl.setFont(warnedOrErroredStatusTextFont);
     msgLbl.setForeground(warnedItemForegroundColor);
     rowCounter++;
    }
   }
   // A null or empty status message adds no label.
   if (statusMsg != null && !"".equals(statusMsg))
   {
    JLabel msgLbl = statusMsgForm.loadLblComponent(statusMsg, new StringBuffer("0,").append(rowCounter).toString());
    msgLbl.setFont(verifiedStatusTextFont);
    msgLbl.setForeground(verifiedItemForegroundColor);
    rowCounter++;
   }
   statusMsgForm.invalidate();
   // The message form spans from column 2 to column 10 on the second row, so it sits under the
   // icon, name, date, total and button, not under the checkbox.
   retForm.add(statusMsgForm, "2,1,10,1");
   // Order rows are indented further: 500 minus 4 times 10 gives a width of 460.
   dimension.width -= RenderCellTab * 4;
  }
  else
  {
   retForm = loadWindowForm();
  }
  // Only the width is forced; the height keeps whatever the panel's preferred size is, so rows
  // with more messages come out taller.
  Dimension d = new Dimension((int) dimension.getWidth(), (int) retForm.getPreferredSize().getHeight());
  retForm.setPreferredSize(d);
  retForm.invalidate();
  return retForm;
 }

 /**
  * Lets callers end an active row edit so the tree goes back to drawing that row with the
  * renderer.
  */
 public void stopEditing()
 {
  mCatalogOrdersTbx.stopEditing();
 }

 /**
  * Only stores references; the tree and scroll pane are not created until loadWindowView runs.
  */
 public OrderManageContentForm(OrderManageTool orderManageTool, OrderManageToolWindow orderManagePane, WindowViewListener windowViewListener)
 {
  super(windowViewListener);
  construct(orderManageTool, orderManagePane);
 }

 private final void construct(OrderManageTool orderManageTool, OrderManageToolWindow orderManagePane)
 {
  mOrderManageTool = orderManageTool;
  mOrderManagePane = orderManagePane;
 }

 /**
  * Builds a single-row header with a leading indent column, the event name in column 1 and the
  * drop shipping notice in column 2. New labels are created each time, so the notice text starts
  * blank for every event row.
  */
 private WindowForm loadSystemEventForm()
 {
  WindowForm eventRenderForm = loadWindowForm();
  eventRenderForm.setBackground(background);
  eventRenderForm.insertRow(0, -2.0);
  eventRenderForm.insertColumn(0, RenderCellTab);
  eventRenderForm.insertColumn(1, -2.0);
  eventRenderForm.insertColumn(2, -1.0);
  systemEventLbl = eventRenderForm.loadLblComponent("", "1,0,l,c");
  systemEventLbl.setFont(eventItemFont);
  systemEventLbl.setForeground(eventItemForegroundColor);
  dropShippingLbl = eventRenderForm.loadLblComponent("", "2,0,l,c");
  dropShippingLbl.setFont(dropshippingTextFont);
  dropShippingLbl.setForeground(Color.DARK_GRAY);
  return eventRenderForm;
 }

 /**
  * Lays out one order row as checkbox, status icon, name, date and total (60 wide each) and the
  * details button, with internal border columns between them; row 1 is left for the status
  * messages.
  */
 private WindowForm loadMarketOrderForm()
 {
  WindowForm orderRenderForm = loadWindowForm();
  orderRenderForm.setBackground(background);
  orderRenderForm.insertRow(0, -2.0);
  orderRenderForm.insertRow(1, -1.0);
  
  orderRenderForm.insertColumn(0, -2.0);
  orderRenderForm.insertColumn(1, WindowForm.kInternalBorder);
  orderRenderForm.insertColumn(2, -2.0);
  orderRenderForm.insertColumn(3, WindowForm.kInternalBorder);
  orderRenderForm.insertColumn(4, -1.0);
  orderRenderForm.insertColumn(5, WindowForm.kInternalBorder);
  orderRenderForm.insertColumn(6, 60);
  orderRenderForm.insertColumn(7, WindowForm.kInternalBorder);
  orderRenderForm.insertColumn(8, 60);
  orderRenderForm.insertColumn(9, WindowForm.kInternalBorder);
  orderRenderForm.insertColumn(10, -2.0);
  
  // The checkbox and button get the action tags here; their names are set to the order id later,
  // in getTreeCellRenderer.
  orderChkComponent = orderRenderForm.loadChkComponent("", CTagMarkMarketOrder, "0,0", 0);
  orderChkComponent.setBackground(background);
  orderIconLblComponent = orderRenderForm.loadLblComponent(null, null, "2,0", 0);
  orderLblComponent = orderRenderForm.loadLblComponent("", "4,0");
  orderLblComponent.setFont(orderItemFont);
  orderLblComponent.setForeground(orderItemForegroundColor);
  orderDateFldComponent = orderRenderForm.loadFldComponent(null, null, "6,0,c,c", null, 16400);
  orderDateFldComponent.setBackground(background);
  orderDateFldComponent.setBorder(null);
  orderDateFldComponent.setFont(orderItemFont);
  orderDateFldComponent.setForeground(orderItemForegroundColor);
  orderTotalFldComponent = orderRenderForm.loadFldComponent("", null, "8,0,c,c", null, 8256);
  orderTotalFldComponent.setBackground(background);
  orderTotalFldComponent.setBorder(null);
  orderTotalFldComponent.setFont(orderItemFont);
  orderTotalFldComponent.setForeground(orderItemForegroundColor);
  orderInfoBtnComponent = orderRenderForm.loadBtnComponent((Icon) null, CTagViewMarketOrder, "10,0", 0);
  orderInfoBtnComponent.setVisible(true);
  
  return orderRenderForm;
 }

 /**
  * Queued with invokeLater so the tree is relaid out and repainted on the Swing event thread
  * whatever thread calls this.
  */
 public final void updateWindowView()
 {
  Runnable r = new Runnable()
  {
   public void run()
   {
    mCatalogOrdersTbx.invalidate();
    mCatalogOrdersTbx.validate();
    mCatalogOrdersTbx.repaint();
   }
  };

  SwingUtilities.invokeLater(r);
 }

 /**
  * Builds the form's layout with the 530-wide centre column holding the tree's scroll pane, with
  * equal 0.5 weights on either side. It always returns true.
  */
 public boolean loadWindowView()
 {
  boolean returnCode = false;
  insertRow(0, kExternalBorder);
  insertRow(1, -1.0);
  insertRow(2, kExternalBorder);
  
  insertColumn(0, 0.5);
  insertColumn(1, 530);
  insertColumn(2, 0.5);
  
  // The tree uses the tool's order list directly as its model, so handleActionEvent later reads
  // ids from the same object.
  mMarketOrderList = mOrderManageTool.getMarketOrderList();
  mCatalogOrdersTbx = new JTree(mMarketOrderList);
  // A row height of zero makes JTree ask the renderer for each row's height, which the
  // variable-height order rows depend on.
  mCatalogOrdersTbx.setRowHeight(0);
  mCatalogOrdersTbx.setComponentOrientation(ComponentOrientation.getOrientation(Locale.ENGLISH));
  TreeCellRenderer treeRenderer = new MarketOrderTreeCellRenderer();
  TreeCellEditor treeEditor = new MarketOrderListCellEditor(this);
  mCatalogOrdersTbx.setCellRenderer(treeRenderer);
  mCatalogOrdersTbx.setCellEditor(treeEditor);
  mCatalogOrdersTbx.setDragEnabled(false);
  mCatalogOrdersTbx.setScrollsOnExpand(true);
  // Discontiguous selection lets several unrelated rows be selected at once.
  mCatalogOrdersTbx.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
  mCatalogOrdersTbx.setBackground(background);
  // Editing must be on or JTree never asks the editor for a component, and the row controls would
  // not be clickable.
  mCatalogOrdersTbx.setEditable(true);
  mCatalogOrdersTbx.setRootVisible(false);
  mCatalogOrdersTbx.setOpaque(true);
  mCatalogOrdersTbx.setShowsRootHandles(true);
  mCatalogOrdersTbx.invalidate();
  mCatalogOrdersTbx.doLayout();
  
  jScroll = new JScrollPane();
  // With no horizontal scroll bar, rows must fit the visible width, which is why the renderer
  // fixes row widths below the 530 column.
  jScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
  jScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
  jScroll.setViewportView(mCatalogOrdersTbx);
  
  jScroll.getViewport().setBounds(5, 5, 520, jScroll.getHeight() - 10);
  jScroll.getViewport().add(mCatalogOrdersTbx);
  
  jScroll.getViewport().doLayout();
  jScroll.setVisible(true);
  add(jScroll, "1,1");
  returnCode = true;
  return returnCode;
 }

 public boolean dropWindowView()
 {
  // Release the resources used by this form
  return true;
 }

 /**
  * Showing the view only schedules a relayout and repaint of the tree.
  */
 public boolean showWindowView()
 {
  updateWindowView();
  return true;
 }

 public boolean hideWindowView()
 {
  // Hide a visible view from the container window
  return true;
 }

 /**
  * Handles clicks from an order row's details button or checkbox, found through the component name
  * and the action command.
  */
 public void handleActionEvent(ActionEvent event)
 {
  // Any active row edit is ended first, so the tree is out of edit mode before a dialog opens or
  // the checked orders change.
  mCatalogOrdersTbx.stopEditing();
  if (event.getSource() != null)
  {
   // Only sources with a non-empty name are handled, which in practice means the order row
   // controls named with an order id.
   String orderId = ((Component) event.getSource()).getName();
   if (orderId != null && !"".equals(orderId))
   {
    MarketOrder marketOrder = (MarketOrder) mMarketOrderList.getMarketOrderList().get(orderId);
    if (event.getActionCommand().equals(CTagViewMarketOrder))
    {
     // With an incomplete profile the user sees a stop dialog and then the studio info dialog; the
     // detail view opens only if that dialog reports a pass code.
     if (!mOrderManageTool.getStudioProfile().isProfileIntact())
     {
			DialogStopPane stopPane = new DialogStopPane(this, mOrderManageTool.mOrderManageToolWindow, mOrderManageTool.getStudioProfile().getInputWarningMessages(), "Incomplete Studio Information");
			stopPane.showDialog();
			StudioInfoDialogPane studioProfilePane = new StudioInfoDialogPane(this, mOrderManageTool.mOrderManageToolWindow, mOrderManageTool.getStudioProfile());
			studioProfilePane.showDialog();
			if (studioProfilePane.hasPassCode() && marketOrder != null)
			{
	    mOrderManagePane.showOrderDetail(marketOrder);
			}
     }
     else
     {
			if (marketOrder != null)
			{
	    mOrderManagePane.showOrderDetail(marketOrder);
			}
     }
    }
    else if (event.getActionCommand().equals(CTagMarkMarketOrder))
    {
     if (marketOrder != null)
     {
			// Checking adds the order to the tool's checked set and unchecking removes it, so the
			// next render reads the new state back.
			if (((JCheckBox) event.getSource()).isSelected())
			{
	    // The box is unchecked before the dialogs open and is only checked again, with the order
	    // added, if the studio info dialog reports a pass code.
	    if (!mOrderManageTool.getStudioProfile().isProfileIntact())
	    {
			((JCheckBox) event.getSource()).setSelected(false);
			DialogStopPane stopPane = new DialogStopPane(this, mOrderManageTool.mOrderManageToolWindow, mOrderManageTool.getStudioProfile().getInputWarningMessages(), "Incomplete Studio Information");
			stopPane.showDialog();
			StudioInfoDialogPane studioProfilePane = new StudioInfoDialogPane(this, mOrderManageTool.mOrderManageToolWindow, mOrderManageTool.getStudioProfile());
			studioProfilePane.showDialog();
			if (studioProfilePane.hasPassCode())
			{
	    ((JCheckBox) event.getSource()).setSelected(true);
	    mOrderManageTool.addCheckMarkedOrder(marketOrder);
			}
	    }
	    else
	    {
			mOrderManageTool.addCheckMarkedOrder(marketOrder);
	    }
			}
			else
			{
	    mOrderManageTool.removeCheckMarkedOrder(marketOrder);
			}
     }
    }
   }
  }
 }

 /**
  * Resizing needs no handling here; row widths come from the fixed sizes used by the renderer.
  */
 public void componentResized(ComponentEvent e)
 {
 }

 /**
  * Returns null until loadWindowView has built the tree.
  */
 public JTree getOrderTree()
 {
  return mCatalogOrdersTbx;
 }

}
