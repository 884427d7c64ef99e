/*
 * Represents a package product in a storefront order that groups its prints by name, with each
 * name mapping to a set of prints. addPackagePrint builds the grouping. verifyProduct and
 * trashProductDataStructures walk every print in every set and delegate to the print itself.
 * trashProductDataStructures must be the last call, since afterwards the map field is null.
 */
package com.torberel.core.manage.order;

import com.torberel.core.studio.StudioCatalogManager;
import com.torberel.core.studio.StudioProject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StorefrontOrderPackage extends StorefrontOrderProduct {

    private Map packagePrintList = new HashMap();

    public StorefrontOrderPackage(StudioCatalogManager studioCatalogManager, StudioProject studioProject, String eventID) {
        super(studioCatalogManager, studioProject, eventID);
    }

    /**
     * Prints with the same name share one set; a print equal to one already in that HashSet is
     * kept only once.
     */
    protected void addPackagePrint(StorefrontOrderPrint storefrontOrderPrint) {
        if (packagePrintList.containsKey(storefrontOrderPrint.getName())) {
            Set orderPrintsSet = (Set) packagePrintList.get(storefrontOrderPrint.getName());
            orderPrintsSet.add(storefrontOrderPrint);
        } else {
            Set orderPrintsSet = new HashSet();
            orderPrintsSet.add(storefrontOrderPrint);
            packagePrintList.put(storefrontOrderPrint.getName(), orderPrintsSet);
        }
    }

    /**
     * Returns the live map, so changes by callers affect this package.
     */
    public Map getPackagePrintSetMap() {
        return (packagePrintList);
    }

    /**
     * A null project skips verification; otherwise every print adds its findings to the shared
     * error/warning map.
     */
    protected void verifyProduct(StudioProject studioProject, Map specificProductErrorWarningMap) {
        if (studioProject == null) {
            return;
        }
        for (Iterator setsIterator = packagePrintList.values().iterator(); setsIterator.hasNext();) {
            Set prints = (Set) setsIterator.next();
            for (Iterator itemIterator = prints.iterator(); itemIterator.hasNext();) {
                StorefrontOrderPrint print = (StorefrontOrderPrint)itemIterator.next();
                print.verifyProduct(studioProject, specificProductErrorWarningMap);
            }
        }
    }

    /**
     * Each print trashes its own structures and deletes its old product data, then each set is
     * cleared, and finally the map is cleared and set to null.
     */
    protected void trashProductDataStructures () {
        for (Iterator setsIterator = packagePrintList.entrySet().iterator(); setsIterator.hasNext();) {
            Set printSets = (Set) ((java.util.Map.Entry) setsIterator.next()).getValue();
            for (int i = 0; i < printSets.size(); i++) {
                ((StorefrontOrderPrint) printSets.toArray()[i]).trashProductDataStructures();
                StorefrontOrderPrint p = (StorefrontOrderPrint)printSets.toArray()[i];
                p.deleteOldProductData();
                p = null;
            }
            printSets.clear();
        }
        packagePrintList.clear();
        packagePrintList = null;
    }

}
