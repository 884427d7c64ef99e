/*
 * Keeps an in-memory map of projects keyed by project identifier. The constructor fills it by
 * pairing each entry under the name home with the folder of the same name under the data path, and
 * reading its project.xml. Subclasses decide how a folder and its file become a project through
 * the abstract openProject(File, File). Lookups by identifier and later additions all use that one
 * shared map.
 */
package com.torberel.core.system;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class SystemProjectManager
{
   protected SystemCatalogManager mCatalogManager;
   /**
    * Raw map from project identifier to SystemProject. loadProjectList and addProjectToList fill
    * it, and getProjectList hands it out as it is.
    */
   protected Map   mProjectList;             

   protected File  mProjectNameHome;
   protected File  mProjectDataPath;
   
   
   //=============================================================================
   
   public
   SystemProjectManager(SystemCatalogManager catalogManager, File projectDataPath, File projectNameHome)
   {
      construct(catalogManager, projectDataPath, projectNameHome);
   }
   
  
   //=============================================================================
   
   private final void 
   construct(SystemCatalogManager catalogManager, File projectDataPath, File projectNameHome)
   {
      mCatalogManager = catalogManager;
      mProjectDataPath = projectDataPath;
      mProjectNameHome = projectNameHome;
      
      mProjectList = new HashMap();
      // This runs inside the superclass constructor, so a subclass's openProject(File, File)
      // override runs before that subclass's own field initializers and constructor body.
      loadProjectList();
   }


   //=============================================================================
   
   private boolean 
   loadProjectList()
   {
      // listFiles returns null when the home is not a readable directory; the map then stays empty
      // and the method returns false.
      File projectNameFileList[] = mProjectNameHome.listFiles();
      if (projectNameFileList == null)
         return false;

      for (int idx=0;idx<projectNameFileList.length;idx++)
      {
         // Only the entry's name is used, so a home entry "alpha" is looked for as
         // dataPath/alpha/project.xml.
         File projectPath = new File(mProjectDataPath,projectNameFileList[idx].getName()); 
         File projectFile = new File(projectPath,"project.xml");
         
         if (projectPath.exists() && projectFile.exists())
         {
            SystemProject systemProject = openProject(projectPath,projectFile);
            if (systemProject != null)
            {
               // The first project loaded for an identifier wins and later duplicates are skipped,
               // whereas addProjectToList replaces an existing entry.
               if (!mProjectList.containsKey(  systemProject.getProjectIden()))
                  mProjectList.put(            systemProject.getProjectIden(),systemProject);
            }
         }
      }
      
      // Reports whether at least one project loaded; the constructor ignores the result.
      if (mProjectList.size() > 0)
         return true;
      else 
         return false;
   }  
   
   
   //=============================================================================  
   
   public SystemProject 
   openProject(String projectIden)
   {
      SystemProject studioProject = null;
      // Unknown identifiers, including null, give null.
      if (mProjectList.containsKey(projectIden))
         studioProject = (SystemProject) mProjectList.get(projectIden);
      else
         studioProject = null;
      
      return studioProject;
   }
   
   //=============================================================================
   
   public void 
   addProjectToList(SystemProject systemProject)
   {
      mProjectList.put(systemProject.getProjectIden() , systemProject);
   }
   
   //=============================================================================
   
   public Map
   getProjectList()
   {
      // The live map is returned, so changes the caller makes show up in later lookups.
      return mProjectList;
   }
   
   
   //=============================================================================
   
   public abstract
   SystemProject openProject(File systemProjectPath,File systemProjectFile);


}
