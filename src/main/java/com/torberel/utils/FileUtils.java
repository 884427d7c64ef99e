/*
 * Provides static file helpers for zipping a directory tree, listing files recursively with an
 * optional natural sort, copying, deleting, creating folders, picking unused names and cleaning
 * file names, plus instance methods that unzip with progress and cancellation. Zipping starts in
 * zipDirectory, which hands the tree to transAndZipDir; that method walks it and passes each file
 * to zipFile with a path relative to the root. Each listing call builds a fresh SubDirectoryFiles,
 * whose list gathers results across its recursive calls. The delete methods call each other:
 * deleteFile sends directories to deleteDir, which sends each child back to deleteFile. The only
 * instance state is bCancelUnzip, which the unzip loop reads.
 */
package com.torberel.utils;

import com.torberel.client.JavaFuncs;
import com.torberel.core.ui.common.TaskbarListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JProgressBar;

public class FileUtils 
	{
	/**
	 * Matching is a case-insensitive suffix test on the whole name, so "png" accepts photo.PNG and
	 * also xpng. Directories are judged by name like files.
	 */
	public static FileFilter getFileFilter(final String fileExtension)
		{
		return new FileFilter()
			{
			String ext = fileExtension.toUpperCase();
			public boolean accept(File file)
				{
				return file.getName().toUpperCase().endsWith(ext);
				}
			};
		}
	
	public static void zipDirectory(File inputDir, File outputDir)
		throws IOException, ZipException
		{
		zipDirectory(inputDir, outputDir, null);
		}
	
	/**
	 * outputDir is the zip file to write, not a folder, and it is created or overwritten. The
	 * nested finally blocks close the zip stream first so it can finish the archive, and still
	 * close the file stream if that close throws.
	 */
	public static void zipDirectory(File inputDir, File outputDir, JProgressBar progBar)
		throws IOException, ZipException
		{
		OutputStream fOut = new FileOutputStream(outputDir);
		ZipOutputStream zipOut = new ZipOutputStream(fOut);
		try
			{
			transAndZipDir(inputDir, inputDir, zipOut, progBar);
			zipOut.flush();
			fOut.flush();
			}
		finally
			{
			try
				{
				zipOut.close();
				}
			finally
				{
				fOut.close();
				}
			}
		}
	
	/**
	 * Each entry name is the file's path with orgInputDir's path and one separator removed, so
	 * root /tmp/src and file /tmp/src/a/b.txt give a/b.txt. Only files become entries, so empty
	 * folders are not stored. inputDir must be listable, because the result of listFiles is used
	 * without a null check.
	 */
	public static void transAndZipDir(File inputDir,
			File orgInputDir,
			ZipOutputStream zipOut,
			JProgressBar progBar)
	throws IOException
		{
		File[] fileList = inputDir.listFiles();
		for (int i=0; i < fileList.length; i++)
			{
			if (fileList[i].isDirectory())
				transAndZipDir(fileList[i], orgInputDir, zipOut, progBar);
			else
				{
				zipFile(fileList[i], fileList[i].toString().substring(orgInputDir.toString().length()+1), zipOut);
				
				// The bar moves one step per zipped file, so its maximum must equal the file count
				// for it to reach the end.
				if (progBar != null)
					{
					int x = progBar.getValue();
					progBar.setValue(x+1);
					if (!SystemPreferences.isMac)
						progBar.paintImmediately(progBar.getBounds());
					}
				}
			}
		}
	
	public static File[] getSubDirectoryFiles(File dir)
		{
		return getSubDirectoryFiles(dir, null);
		}
	
	/**
	 * With a null filter, every file under dir is listed.
	 */
	public static File[] getSubDirectoryFiles(File dir, FilenameFilter filter)
		{
		return new SubDirectoryFiles().listFilesRecursive(dir, filter, false);
		}
	
	/**
	 * Within each folder, entries are ordered by SubDirectoryFiles.compare before they are
	 * visited.
	 */
	public static File[] getSubDirectoryFilesInSequence(File dir, FilenameFilter filter)
		{
		return new SubDirectoryFiles().listFilesRecursive(dir, filter, true);
		}
	
	/**
	 * Collects files depth-first into the shared files list; recurseLevel counts the nesting so
	 * that only the outermost call starts a new list. Nested calls also return arrays, but those
	 * are ignored, and only the outermost call returns the full listing.
	 */
	public static class SubDirectoryFiles 
	implements Comparator
	{
	private ArrayList files = new ArrayList();
	private int recurseLevel = 0;
	public File[] listFilesRecursive(File file, FilenameFilter filter, boolean bSequence)
		{
		// create a new file list
		if (recurseLevel == 0)
			files = new ArrayList();
	
		// increment the level
		recurseLevel++;
		File[] fileList = (File[])null;
	
		// for all file in this directory do the following
		if(filter != null)
			{
			// The filter is applied to directories too, so a subdirectory is searched only if its
			// own name passes the filter.
			fileList = file.listFiles(filter);
			// compare puts files before directories, so in sequence mode a folder's own files are
			// added before the files of its subfolders.
			if (bSequence)
				Arrays.sort(fileList, this);
			
			for (int i = 0; i < fileList.length; i++)
				{
				// if it's a directory, go down into it
				if (fileList[i].isDirectory())
					listFilesRecursive(fileList[i], filter, bSequence);
	
				// if it's a file and passes the filter, add this file to the list
				else if (filter.accept(fileList[i],fileList[i].getName()))
					files.add(fileList[i]);
				}
			}
		// if filter is null
		else
			{
			fileList = file.listFiles();
			
			if (bSequence)
				Arrays.sort(fileList, this);
			
			for (int i = 0; i < fileList.length; i++)
				{
				// if it's a directory, go down into it
				if (fileList[i].isDirectory())
					listFilesRecursive(fileList[i], filter, bSequence);
	
				// if it's a file, add this file to the list
				else
					files.add(fileList[i]);
				}
			}
	
		// convert the list to an array and return it
		fileList = (File[])files.toArray(new File[0]);
	
		// return to prev recursive level
		recurseLevel--;
		return fileList;
		}
	
	// files sort before directories; names are compared without extension,
	// with runs of digits compared by their numeric value
	public int compare(Object a, Object b)
		{
		if ((a instanceof File) && (b instanceof File))
			{
			File file1 = (File)a;
			File file2 = (File)b;
			if (file1.isDirectory() && file2.isFile())
				return 1;
			else if (file1.isFile() && file2.isDirectory())
				return -1;
			
			
			String fa = file1.getName();
			if (fa.indexOf(".") != -1)
				fa = fa.substring(0, fa.lastIndexOf("."));
			
			String fb = file2.getName();
			if (fb.indexOf(".") != -1)
				fb = fb.substring(0, fb.lastIndexOf("."));
			
			
			// Characters are compared by Character.getNumericValue. It gives 0-9 for digits, 10-35
			// for letters regardless of case, and -1 for others such as '_' or '-'. Two such other
			// characters count as equal, and -1 sorts after any value.
			char[] chars1 = fa.toCharArray();
			char[] chars2 = fb.toCharArray();
			int len = (chars1.length > chars2.length)? chars2.length: chars1.length;
			for (int ct=0; ct < len; ct++)
				{
				int c1 = Character.getNumericValue(chars1[ct]);
				int c2 = Character.getNumericValue(chars2[ct]);
				if (c2 != c1)
					{
					if (c1 == -1)
						return 1;
					else if (c2 == -1)
						return -1;
					else
						{
						// If either side is a letter, the two values decide. If both are digits,
						// the whole digit runs starting here are compared: for img2 vs img10,
						// index 3 reads 2 and 10, so img2 comes first. Equal runs such as 01 vs 1
						// fall through, and the scan continues at the next index.
						if (c2 >= 10 || c1 >= 10)
							return (c1 > c2)?1:-1; 
						else
							{ // compare numbers
							long i1 = getInt(chars1, ct);
							long i2 = getInt(chars2, ct);
							if (i1 != i2)
								return (i1 > i2)? 1 : -1;
							}
						}
					}
				}
			// If no position decided, the longer name sorts after the shorter one, and equal
			// lengths mean equal. A pair that is not two File objects is also reported equal.
			if (chars1.length == chars2.length)
				return 0;
			else
				return (chars1.length > chars2.length)? 1:-1;
			}
		else
			return 0;
		}
	/**
	 * Reads the digit run that starts at ct and returns 0 if there is none. A run too long for a
	 * long makes parseLong throw NumberFormatException.
	 */
	private static long getInt(char[] c, int ct)
		{
		StringBuffer val = new StringBuffer();
		for (; ct < c.length && Character.isDigit(c[ct]); ct++)
			{
			val.append(c[ct]);
			}
		if ("".equals(val.toString())) return 0L;
		return Long.parseLong(val.toString());
		}
	}

	/**
	 * Reads the whole file into memory in 1 KB chunks; the stream is closed in finally even when
	 * reading fails.
	 */
	public static String readFileToString(File fileIn)
	throws IOException
		{
		StringBuffer buff = new StringBuffer();
		InputStream in = null;
		try
			{
			in = new FileInputStream(fileIn);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1)
				{
				// The bytes are collected and decoded once with the platform default charset.
				bytes.write(buffer, 0, len);
				}
			buff.append(bytes.toString());
			return buff.toString();
			}
		finally
			{
			if (in != null)
				in.close();
			}
		}
	
	/**
	 * Gives the same result as readFileToString: all bytes are buffered, then decoded once with
	 * the platform default charset.
	 */
	public static String readFileToStringByteArray(File fileIn)
	throws IOException
		{
		StringBuffer buff = new StringBuffer();
		InputStream in = null;
		try
			{
			in = new FileInputStream(fileIn);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1)
				baos.write(buffer, 0, len);
			return baos.toString();
			}
		finally
			{
			if (in != null)
				in.close();
			}
		}

	/**
	 * Writes a zip at out that holds one entry named after in, with no folder part, and closes the
	 * streams in the same order as zipDirectory.
	 */
	public static void zipFile(File in, File out)
		throws IOException
		{
		OutputStream fOut = new FileOutputStream(out);
		ZipOutputStream zipOut = new ZipOutputStream(fOut);
		try
			{
			zipFile(in, in.getName(), zipOut);
			zipOut.flush();
			fOut.flush();
			}
		finally
			{
			try
				{
				zipOut.close();
				}
			finally
				{
				fOut.close();
				}
			}
		}
	
	/**
	 * Adds one entry to an open zipOut and leaves zipOut open for more entries; putNextEntry
	 * closes any previous entry. Backslashes become forward slashes because zip entry names use
	 * '/', so a\b.txt is stored as a/b.txt.
	 */
	public static void zipFile(File file, String entryLoc, ZipOutputStream zipOut)
		throws IOException
		{
		InputStream fIn = new FileInputStream(file);
		BufferedInputStream in = new BufferedInputStream(fIn);
		try
			{
			if (entryLoc.indexOf("\\") != -1)
				entryLoc = JavaFuncs.replaceAll(entryLoc, "\\", "/");
			zipOut.putNextEntry(new ZipEntry(entryLoc));
			byte[] data = new byte[1024];
			int byteCount;
			while ((byteCount = in.read(data, 0, 1024)) > -1)
				zipOut.write(data, 0, byteCount);
			}
		finally
			{
			fIn.close();
			in.close();
			}
		}
	
	/**
	 * Overwrites to if it already exists. out is closed before in, and each is closed even when
	 * copying fails.
	 */
	public static void copyFile(File from, File to)
		throws IOException
		{
		InputStream in = new FileInputStream(from);
		try
			{
			OutputStream out = new FileOutputStream(to);
			try
				{
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1)
					{
					out.write(buffer, 0, len);
					}
				out.flush();
				}
			finally
				{
				out.close();
				}
			}
		finally
			{
			in.close();
			}
		}
	
	/**
	 * Closes the given input stream after copying, so callers cannot read from it afterwards.
	 */
	public static void copyFile(InputStream from, File to)
		throws IOException
		{
		OutputStream out = new FileOutputStream(to);
		byte[] buffer = new byte[1024];
		int len;
		while ((len = from.read(buffer)) != -1)
			out.write(buffer, 0, len);
		
		from.close();
		out.flush();
		out.close();
		}
	
	/**
	 * Copies recursively, creating to and any missing subfolders, and overwrites files of the same
	 * name already in to. It throws if to exists but is not a folder. from must be listable,
	 * because the result of listFiles is not checked for null.
	 */
	public static void copyDirectory(File from, File to)
		throws IOException
		{
		if (from == null || to == null)
			throw new IOException("One or more of the files is null ");
		
		// if the output doesn't exist create it
		if (!to.exists())
			to.mkdirs();
		
		if (!to.isDirectory())
			throw new IOException("The file being copied to is not a folder");
		
		File[] fileList = from.listFiles();
		for (int i=0; i < fileList.length; i++)
			{
			if (fileList[i].isDirectory())
				copyDirectory(fileList[i], new File(to, fileList[i].getName()));
			else
				copyFile(fileList[i], new File(to, fileList[i].getName()));
			}
		}
	
	/**
	 * Deletes dir together with everything under it.
	 * Returns true only if every deletion was successful; a failed deletion
	 * does not stop the remaining ones.
	 * 
	 * @param dir
	 */
	public static boolean deleteDir(File dir)
		{
		if (dir == null)
			return false;
		
		if (dir.isFile())
			return deleteFile(dir);
		
		// Children go first because a folder can only be deleted once it is empty. Subfolders
		// reach deleteDir again through deleteFile.
		File[] files = dir.listFiles();
		boolean deleted = true;
		
		if (files != null)
			{
			for (int ct=0; ct < files.length; ct++)
				{
				if (!deleteFile(files[ct]))
					{
					deleted = false;
					}
				}
			}
		
		if (!dir.delete())
			deleted = false;
		return deleted;
		}
	
	/**
	 * Deletes dir together with everything under it.
	 * Returns true only if every deletion was successful; a failed deletion
	 * does not stop the remaining ones.
	 * 
	 * @param dir
	 */
	public static boolean deleteDirRecursive(File dir)
		{
		if (dir == null)
			return false;
		
		if (dir.isFile())
			return deleteFile(dir);
		
		File[] files = dir.listFiles();
		boolean deleted = true;
		
		if (files != null)
			{
			for (int ct=0; ct < files.length; ct++)
				{
				// The &= runs every deletion while still recording any failure.
				if (files[ct].isDirectory())
					deleted &= deleteDirRecursive(files[ct]);
				else
					deleted &= deleteFile(files[ct]);
				}
			}
		
		// The folder itself is deleted last, after its contents.
		deleted &= dir.delete();
		return deleted;
		}
	
	/**
	 * Deletes a file, or a directory together with its contents.
	 * Returns true if the deletion was successful.
	 * 
	 * @param file
	 */
	public static boolean deleteFile(File file)
		{
		if (file == null)
			return false;
		if (file.isDirectory())
			return deleteDir(file);
		else
			{
			boolean deleted = file.delete();
			if (!deleted)
				{
				// If the first delete fails, it retries once on the File returned by
				// makeDeleteable.
				file = makeDeleteable(file);
				deleted = file.delete();
				}
			return deleted;
			}
		}
	
	/**
	 * Returns null for a null dir, or for a path with no parent such as new File("out") unless it
	 * already exists as a folder. Otherwise it returns dir without checking that mkdir succeeded.
	 */
	public static File makeDirExist(File dir)
		{
		if (dir == null)
			return null;
		if (dir.exists() && dir.isDirectory())
			return dir;

		if (dir.getParentFile() == null)
			return null;
		dir.getParentFile().mkdirs();
		dir.mkdir();
		return dir;
		}
	
	/**
	 * Unlike the File form, this one still creates a path that has no parent, so
	 * makeDirExist("out") calls mkdir on it.
	 */
	public static File makeDirExist(String strDir)
		{
		if (strDir == null)
			return null;
		File dir = new File(strDir);
		if (dir.exists() && dir.isDirectory())
			return dir;

		if (dir.getParentFile() != null)
			dir.getParentFile().mkdirs();
		dir.mkdir();
		return dir;
		}
	
	/**
	 * Creates any missing parent folders of file but never file itself, and returns its argument
	 * so calls can be chained.
	 */
	public static File makeParentExist(File file)
		{
		// if there is no parent just return, because
		// this means that it is in the root of the file system
		if (file.getParentFile() != null && !file.getParentFile().exists())
			makeDirExist(file.getParentFile());
		return file;
		}
	
	public static File makeParentExist(String strFile)
		{
		return makeParentExist(new File(strFile));
		}
	
	public static boolean makeWriteable(File file)
		{
		new FilePermission(file.getAbsolutePath(), "write");
		return file.canWrite();
		}
	
	public static File makeDeleteable(File file)
		{
		new FilePermission(file.getAbsolutePath(), "delete");
		return new File(file.getAbsolutePath());
		}
	
	public static File createDir(File file)
		{
		if (!file.exists())
			file.mkdirs();
		return file;
		}
	
	/**
	 * Inserts _1, _2, and so on before the last extension until the name is unused. If report.txt
	 * exists this gives report_1.txt, then report_2.txt; a name like .cfg gives _1.cfg. Nothing is
	 * created on disk.
	 */
	public static File createUniqueFile(File file)
		{
		if (!file.exists())
			return file;
		String strName = file.getName();
		String strExt = "";
		File dir = file.getParentFile();
		
		if (strName.indexOf(".") != -1)
			{
			strExt = strName.substring(strName.lastIndexOf("."));
			strName = strName.substring(0, strName.lastIndexOf("."));
			}
		
		String strNewName = strName;
		int x = 1;
		while (file.exists())
			{
			strNewName = new StringBuffer(strName).append("_").append(x).append(strExt).toString();
			file = new File(dir, strNewName);
			x++;
			}
		return file;
		}
	
	public static File getProgramFilesDir()
		{
		if (SystemPreferences.isMac)
			return new File("/Applications/");
		else
			return new File("\\Program Files\\");
		}
	
	public static File getDesktop()
		{
		if (SystemPreferences.isMac)
			return new File(getUserHomeDir(), "Desktop");
		else
			return new File(getUserHomeDir(), "Desktop");
		}
	
	public static File getUserHomeDir()
		{
		return new File(System.getProperty("user.home"));
		}
	
	/**
	 * removeSpecialCharacters and containsSpecialCharacter handle the same ten characters, so a
	 * change to the set must be made in all three. For example, a/b:c with '_' gives a_b_c.
	 */
	public static String replaceSpecialCharacters (String strName, char replacementChar)
		{
		if (strName == null)
			return null;
		StringBuffer dest = new StringBuffer();
		int len = strName.length();
		for (int ct=0; ct < len; ct++)
			{
			char c = strName.charAt(ct);
			switch (c)
				{           
				case '\\' :
				case '/' :
				case ':' :
				case '*' :
				case '?' :
				case '"' :      
				case '<' :      
				case '>' :      
				case '|' :
				case '~' :
					dest.append(replacementChar);
					break;
				default : 
					dest.append(c);
				}
			}
		return dest.toString();
		}
	
	/**
	 * Drops the same characters instead of replacing them, so a/b:c becomes abc.
	 */
	public static String removeSpecialCharacters (String strName)
		{
		if (strName == null)
			return null;
		StringBuffer dest = new StringBuffer();
		int len = strName.length();
		for (int ct=0; ct < len; ct++)
			{
			char c = strName.charAt(ct);
			switch (c)
				{           
				case '\\' :
				case '/' :
				case ':' :
				case '*' :
				case '?' :
				case '"' :      
				case '<' :      
				case '>' :      
				case '|' :
				case '~' :
					break;
				default : 
					dest.append(c);
				}
			}
		return dest.toString();
		}
	
	public static String removeCharacter(String strName, char remove)
		{
		if (strName == null)
			return null;
		StringBuffer dest = new StringBuffer();
		int len = strName.length();
		for (int ct=0; ct < len; ct++)
			{
			char c = strName.charAt(ct);
			if (c != remove)
				dest.append(c);
			}
		return dest.toString();
		}
	
	public static boolean containsSpecialCharacter(String strName)
		{
		if (strName == null)
			return false;
		int len = strName.length();
		for (int ct=0; ct < len; ct++)
			{
			char c = strName.charAt(ct);
			switch (c)
				{           
				case '\\' :
				case '/' :
				case ':' :
				case '*' :
				case '?' :
				case '"' :      
				case '<' :      
				case '>' :      
				case '|' :      
				case '~' :
					return true;
				}
			}
		return false;
		}
	
	/**
	 * Strips every carriage return and line feed, so a\r\nb gives ab; other whitespace is kept.
	 */
	public static String removeLineReturns(String string)
		{
		if (string == null)
			return null;
		string = JavaFuncs.replaceAll(string, "\r", "");
		string = JavaFuncs.replaceAll(string, "\n", "");
		return string;
		}
	
	/**
	 * Checked before each zip entry. Once true, unzip stops, leaves the files already written, and
	 * throws ZipException instead of returning the list. Nothing here resets it, so it stays set
	 * for later calls on this instance.
	 */
	public boolean bCancelUnzip = false;
	
	public ArrayList unzip(File file, File outputDir, TaskbarListener progBar)
		throws ZipException, IOException
		{
		return unzip(new ZipFile(file), outputDir, progBar);
		}

	/**
	 * mode is passed to ZipFile's constructor as its open flags, such as ZipFile.OPEN_READ.
	 */
	public ArrayList unzip(File file, File outputDir, int mode, TaskbarListener progBar)
		throws IOException
		{
		return unzip(new ZipFile(file, mode), outputDir, progBar);
		}
	
	/**
	 * Returns the extracted regular files in zip order, while directory entries only lead to
	 * folders being made. The zip is closed on every path, including the early return for an empty
	 * archive and the null outputDir check inside the try.
	 */
	public ArrayList unzip(ZipFile zip, File outputDir, TaskbarListener progBar)
		throws IOException
		{ 
		ArrayList list = new ArrayList();
		if (zip == null)
			throw new NullPointerException("zip file is null");

		int size = zip.size();
		if (size <= 0)
			{
			zip.close();
			return list;
			}
		

		try
			{
			if (outputDir == null)
				throw new NullPointerException("outputDir is null");
			
			if (!outputDir.exists())
				outputDir.mkdirs();
			
			// The canonical form resolves .. and links so it can be compared with each entry's
			// canonical path below.
			String outputPath = outputDir.getCanonicalPath();

			// -- unzip --
			if (progBar != null)
				progBar.configProgressTick(size);

			// iterate through files
			Enumeration entries = zip.entries();
			// i counts every entry, directories included, to match the size given to
			// configProgressTick.
			int i = 0;
			while (entries.hasMoreElements() && !bCancelUnzip)
				{
				ZipEntry entry = (ZipEntry) entries.nextElement();

				// create output file name
				File file = new File(outputDir, entry.getName());
				String filePath = file.getCanonicalPath();
				// An entry's canonical path must equal outputPath or start with it plus a
				// separator, otherwise IOException is thrown. So ../x is refused, and the added
				// separator stops /out2/x from matching /out.
				if (!filePath.equals(outputPath)
						&& !filePath.startsWith(outputPath.endsWith(File.separator) ? outputPath : outputPath + File.separator))
					throw new IOException("Zip entry is outside of the output folder: " + entry.getName());

				// create sub directory for output file
				file.getParentFile().mkdirs();

				// update progress
				if (progBar != null)
					progBar.updateProgressTick(++i);
				
				// if it's not a directory unzip the file
				if (!entry.isDirectory())
					{
					InputStream in = null;
					OutputStream out = null;
					
					try
						{
						in = new BufferedInputStream(zip.getInputStream(entry));
						out = new BufferedOutputStream(new FileOutputStream(file));

						byte[] buffer = new byte[512];
						int n = 0;

						while ((n = in.read(buffer)) > -1)
							out.write(buffer, 0, n);
						
						out.flush();
						
						list.add(file);
						
						} 
					catch (Exception e)
						{
						// Any failure while copying is logged and rethrown as IOException, which
						// ends the whole unzip. The finally below still closes both streams and
						// only logs errors from closing them.
						System.err.println(" THERE WAS AN ERROR UNZIPPING A FILE "+e);
						throw new IOException("THERE WAS AN ERROR UNZIPPING A FILE "+e);
						}
					finally
						{
						if (out != null)
							try
								{
								out.close();
								} catch (IOException e)
								{
								System.err.println(" COULD NOT CLOSE THE OUTPUT STREAM AFTER UNZIPPING "+e);
								} 
						if (in != null)
							try
								{
								in.close();
								} catch (IOException e)
								{
								System.err.println(" COULD NOT CLOSE THE INPUT STREAM AFTER UNZIPPING "+e);
								} 
						}
					} // !entry.isDirectory()
				} // while entries
			if (bCancelUnzip)
				throw new ZipException();
			}
		finally
			{
			// close the zip file
			if (zip != null)
				try
					{
					zip.close();
					} catch (IOException e)
					{
					System.err.println(" COULD NOT CLOSE THE OUTPUT STREAM AFTER UNZIPPING "+e);
					} 
			}
		return list;
		}
	}
