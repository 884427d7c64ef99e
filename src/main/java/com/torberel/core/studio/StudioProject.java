/*
 * Studio-side project that wraps an ImageProject and prepares its images for an order. It is built
 * either from a path and project file, with the ImageProject loaded later by loadImageProject, or
 * from an existing ImageProject whose details are copied in. For each image, checks decide whether
 * it must be located on disk, fetched from the remote host or rotated, and the matching methods do
 * that work, mostly through dialogs that repeat until continueTask says stop. Remote, rotated and
 * reduced files are marked for deletion when the JVM exits.
 */
package com.torberel.core.studio;

import com.torberel.client.ImageProject;
import com.torberel.client.ImageProjectManager;
import com.torberel.client.JavaFuncs;
import com.torberel.client.LocateImage;
import com.torberel.client.RotateMismatchPanel;
import com.torberel.client.network.FileDispatcher;
import com.torberel.core.system.SystemProject;
import com.torberel.core.ui.common.TaskbarListener;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;

public class StudioProject extends SystemProject
{

	/**
	 * Null until loadImageProject or the ImageProject constructor sets it, and null again after
	 * dropSystemProject.
	 */
	ImageProject mImageProject;

	public StudioProject( File projectPath, File projectFile )
	{

		// construct(null) sets nothing, so every path field comes from the arguments and the
		// ImageProject stays unloaded.
		construct( null );
		mProjectPath = projectPath;
		mProjectHome = projectPath;
		mProjectRoot = projectPath;
		mProjectFile = projectFile;

	}

	public StudioProject( ImageProject imageProject )
	{

		construct( imageProject );

	}

	private void construct( ImageProject imageProject )
	{

		if ( imageProject != null )
		{

			mImageProject = imageProject;
			mRemoteHost = SystemPreferences.isCurrentHostRemote();
			mProjectName = imageProject.getProjectName();
			mProjectIden = imageProject.getProjectID();
			mProjectPath = imageProject.getProjectDir();
			mProjectHome = imageProject.getProjectDir();
			mProjectRoot = new File( SystemPreferences.SYSTEM_PROJECTS_PATH );
			mProjectFile = new File( mProjectPath, "project.xml" );
			// On a remote host the project home becomes a remote.<generated id> directory under
			// projectRoot(), deleted on exit, while mProjectPath still names the source directory.
			if ( hasRemoteHost() )
			{

				mProjectHome = new File( projectRoot(), new StringBuffer( "remote." ).append( generateIden() ).toString() );
				mProjectHome.deleteOnExit();

			}

		}

	}

	protected boolean loadSystemProject( )
	{

		boolean resultCode = true;
		return resultCode;

	}

	protected boolean dropSystemProject( )
	{

		boolean resultCode = true;
		if ( mImageProject != null )
		{

			ImageProjectManager.getInstance().releaseProject( mImageProject );
			mImageProject = null;

		}

		return resultCode;

	}

	public ImageProject imageProject( )
	{

		return mImageProject;

	}

	public boolean isImageToBeLocated( ImageData imageData )
	{
		
		// Both this check and isImageToBeRemoted need the original file to be missing; they split
		// on the host, so at most one of them is true.
		if ( !hasRemoteHost() && !imageData.originalFileExists() )
			return true;
		return false;

	}

	public boolean isImageToBeRemoted( ImageData imageData )
	{
		
		if ( hasRemoteHost() && !imageData.originalFileExists() )
			return true;
		return false;
			
	}

	public boolean isImageToBeRotated( ImageData imageData )
	{

		boolean returnCode = false;
		if ( imageData.originalFileExists() )
		{

			Dimension hrezDimensions = imageData.getHighResOriginalSize();
			Dimension lrezDimensions = JavaFuncs.getImageDimensions( imageData.getOriginalFile() );
			// Any difference counts, for example a high-res size of 3000x2000 against a file that
			// reads as 2000x3000.
			returnCode = !lrezDimensions.equals( hrezDimensions );

		}

		return returnCode;
	}

	public File locateImage( ImageData imageData, TaskbarListener imageTask )
	{

		File locatedFile = null;
		// A directory found for an earlier image is tried first, so one located folder can serve
		// later images without a dialog.
		if ( mLocatedPath != null )
			locatedFile = new File( mLocatedPath, imageData.getOriginalFileName() );

		if ( locatedFile == null || !locatedFile.exists() )
		{

			LocateImage imageLocateDialog = new LocateImage(
				imageTask.getParentWindow(),
				imageData.getOriginalFile(),
				imageData,
				new LocateText(),
				true );

			try
			{

				// Repeats while the task continues and the current file is missing. If the dialog
				// does not return status 1, locatedFile keeps its last value; when that value is
				// null, the loop ends and null is returned.
				do
				{

					SwingUtilities.invokeAndWait( imageLocateDialog );
					if ( imageLocateDialog.getStatus() == 1 )
					{

						locatedFile = new File( imageLocateDialog.getSearchDirectory(), imageData.getOriginalFileName() );
						if ( locatedFile.exists() )
						{

							mLocatedPath = imageLocateDialog.getSearchDirectory();

						}

					}

				} while ( continueTask( imageTask ) && locatedFile != null && !locatedFile.exists() );

			} catch ( InterruptedException exception )
			{

				exception.printStackTrace( System.err );

			} catch ( InvocationTargetException exception )
			{

				exception.printStackTrace( System.err );

			}

		}

		return locatedFile;

	}

	public File remoteImage( ImageData imageData, TaskbarListener imageTask )
	{

		File remotedFile = new File( mRemotedPath, imageData.getName() );
		remotedFile.deleteOnExit();
		// When the task has stopped, no read is tried and the File is still returned; a failed
		// read returns null.
		if ( continueTask( imageTask ) && remotedFile != null && !FileDispatcher.readRemoteFile( imageData.getOriginalFile(), remotedFile ) )
		{

			remotedFile = null;

		}

		return remotedFile;

	}

	public File rotateImage( ImageData componentData, TaskbarListener imageTask )
	{

		File rotatedFile = null;

		Dimension hrezDimensions = componentData.getHighResOriginalSize();
		Dimension lrezDimensions = JavaFuncs.getImageDimensions( componentData.getOriginalFile() );
		// Asks again while the result still has the high-res width and height swapped, such as
		// high-res 3000x2000 against a result of 2000x3000. It stops on a null result, a stopped
		// task or a matching orientation.
		do
		{

			rotatedFile = new RotateMismatchPanel(
				imageTask.getParentWindow(),
				componentData,
				1 ).getResult();

			if ( rotatedFile != null )
				lrezDimensions = JavaFuncs.getImageDimensions( rotatedFile );

		} while (
			continueTask( imageTask ) &&
			rotatedFile != null &&
			hrezDimensions.width == lrezDimensions.height &&
			hrezDimensions.height == lrezDimensions.width );

		if ( rotatedFile != null )
			rotatedFile.deleteOnExit();

		return rotatedFile;

	}

	public File reduceImage( ImageData componentData, TaskbarListener imageTask, double factor )
	{

		File reducedFile = new File( reducedPath(), componentData.getOriginalFileName() );
		reducedFile.deleteOnExit();

		try
		{

			BufferedImage bufferedImage = ImageUtils.scaleImageHQ( componentData.getOriginalImage(), factor );
			if ( bufferedImage != null )
			{

				// createNewFile returns false if the file already exists, so an existing file is
				// returned unwritten; a stopped task also skips the write. Only an IOException
				// makes the result null.
				if ( continueTask( imageTask ) && reducedFile.createNewFile() )
					ImageUtils.saveJPEG( bufferedImage, reducedFile, 1.0F );
				bufferedImage.flush(); bufferedImage = null;

			}

		} catch ( IOException exception )
		{

			exception.printStackTrace( System.err );
			reducedFile = null;

		}

		return reducedFile;

	}

	public boolean loadImageProject( TaskbarListener taskbar )
		throws Exception
	{

		if ( mImageProject == null )
		{

			// Loads only when no project is held yet; a null taskbar passes a null parent window.
			mImageProject =
				ImageProjectManager.getInstance().getProject(
					mProjectPath,
					null,
					false,
					( taskbar == null ) ? null : taskbar.getParentWindow(),
					true );

		}

		if ( mImageProject != null )
			return true;
		return false;

	}

	public Set getAllImageNames( )
	{
		
		if ( mImageProject != null )
			return mImageProject.getAllImageNames();
		return null;
			
	}

	public ImageData getImageDataByName( String name )
	{
		
		ImageData imageData = null;
		if ( mImageProject != null )
		{
			
			// Compares each image's getName() with name and stops at the first match; the result
			// is null when nothing matches or no project is loaded.
			Iterator iter = mImageProject.getAllImageNames().iterator();
			while ( iter.hasNext() && imageData == null )
			{
				
				imageData = mImageProject.getImageData( ( String )iter.next() );
				if ( !imageData.getName().equals( name ) )
				{
					
					imageData = null;
					
				}
				
			}
			
		}
		
		return imageData;
			
	}

	public ImageData getImageDataByIden( String iden )
	{
		
		if ( mImageProject != null )
			return mImageProject.getImageData( iden );
		return null;
			
	}

	/**
	 * Texts for the LocateImage cancel dialog, which asks Yes or No whether to cancel the order.
	 * Index 1, No, is both preselected and reported as the choice that continues.
	 */
	private class LocateText implements LocateImage.CancelDialogText
	{

		public static final int kCancelOrder = 0;
		public static final int kUpdateImage = 1;

		public String getTitle( )
		{

			return "Cancel Order?";

		}

		public String getMessage( )
		{

			return "Are you sure you want to cancel this order?";

		}

		public String[] getOptions( )
		{

			String[] strs = new String[] { "Yes", "No" };
			return strs;

		}

		public int getInitialIndex( )
		{

			return 1;

		}

		public int getContinueIndex( )
		{

			return 1;

		}

	}

}
