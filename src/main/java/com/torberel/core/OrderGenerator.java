package com.torberel.core;

import com.torberel.client.ImageMain;
import com.torberel.client.Order;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.order.BuildOrderFile;
import com.torberel.utils.order.OrderData;

import java.util.Iterator;
import java.util.List;

public class OrderGenerator
{
    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new OrderGenerator object.
     */
    public OrderGenerator()
    {
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Generates order by passing list of ImageData directly to
     * BuildOrderFile.
     *
     * @param orderName name for order
     * @param orderProduct
     * @param images list of ImageData to generate order for
     * @param upload flag that indicates whether or not to send order right now
     * @param orderData info to bundle with order
     */
    public void generate(
        String orderName, ImageSize orderProduct, List images, boolean upload,
        OrderData orderData)
    {
        // Relies on the global ImageMain.mainImageMain, which must be set with a project before
        // generate is called.
        Order order = new Order(orderName, ImageMain.mainImageMain.getProject());

        Iterator iter = images.iterator();

        while (iter.hasNext())
        {
            ImageData iData = (ImageData) iter.next();

            // Each image becomes one item with quantity 1 of orderProduct, using a default crop
            // set built with 1. A null list throws. An empty list still passes an order with no
            // items to BuildOrderFile.
            order.updateQty(
                iData, iData.createDefaultCropSet(1), orderProduct, 1, false);
        }

        BuildOrderFile buildOrderFile =
            new BuildOrderFile(
                ImageMain.mainImageMain, upload, orderData, null, order);
        buildOrderFile.start();
    }
}
