/*
 * Lists the templates in the designer's all-templates group that belong to none of its template
 * groups. Adding, removing and saving do nothing, and toXml returns an empty document.
 */
package com.torberel.client.album.flush;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class UngroupedTemplateGroup extends TemplateGroup{

    private TemplateDesigner templateDesigner = null;
   
    public UngroupedTemplateGroup(TemplateDesigner td){
        this.templateDesigner = td;
    }
    public String toString(){
        return "Ungrouped Templates";
    }
    public ArrayList getGroupList(){
        ArrayList all = templateDesigner.getAllTemplatesGroup().getGroupList();
        // The list is copied so that removeAll leaves the all-templates list unchanged, and
        // removeAll drops every equal entry found in each group.
        ArrayList list = new ArrayList(all);
        TemplateGroup tg;
        for(Iterator itr = templateDesigner.getTemplateGroups().iterator();itr.hasNext();){
            tg = (TemplateGroup)itr.next();
            list.removeAll(tg.getGroupList());
        }
        return list;
    }

    public void addAll(Object[] objs)throws Exception{
    }
    public void removeAll(Object[] objs)throws Exception{
    }
    public synchronized void save() throws ParserConfigurationException, IOException{
    }
    public Document toXml() throws ParserConfigurationException{
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		return db.newDocument();
    }
}
