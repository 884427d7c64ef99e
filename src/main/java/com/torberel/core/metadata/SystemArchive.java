/*
 * Reads a zip file whose entries may themselves be zip archives, and works inside those nested
 * archives. It can return a stream for one inner file by name, extract all inner entries into a
 * folder, or print their names. Each nested access wraps the outer entry's getInputStream in a
 * ZipInputStream and walks it in order, since a nested archive offers no random access.
 * mArchiveOpen starts true because the superclass constructor opens the file, and only close
 * clears it.
 */
package com.torberel.core.metadata;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class SystemArchive extends ZipFile {

	// ================================================================	
	// CLASS VARIABLES
	// ================================================================	
	private static final int BufferSize = 2048;
	
	// ================================================================	
	// MEMBER VARIABLES
	// ================================================================	
	protected File mArchiveFile = null;
	private boolean mArchiveOpen = true;
	
	// ================================================================	
	// Accessers and mutaters
	// ================================================================	
	public boolean isArchiveOpen(){
		return this.mArchiveOpen;
	}
	
	// ================================================================	
	// CONSTRUCTOR
	// ================================================================	
	public SystemArchive( File pArchiveFile ) throws IOException{
		super(pArchiveFile);
		this.mArchiveFile = pArchiveFile;
	}

	// ================================================================	
	// METHODS
	// ================================================================	
	public InputStream grabInternalArchiveItem( ZipEntry zit, String entryFileName ) {
		InputStream stream = null;
		ZipInputStream zix = null;
		try {
			
			zix = new ZipInputStream( this.getInputStream(zit) );

			boolean notFound = true;
			while ( notFound && ((zit = zix.getNextEntry()) != null)){
				if( zit.getName().substring( zit.getName().lastIndexOf('/')+1 ).equals( entryFileName ) ){
//					Entry has been found.
					stream = zix;
					notFound = false;
				}
			}

		} catch (IOException exception) {
			exception.printStackTrace();
		} finally {
			if( stream == null && zix != null ){
				try { zix.close(); } catch (IOException ignored) {}
			}
		}
		
		return stream;
	}
	
	/**
	 * Returns false on any failure; files already written stay in place.
	 */
	public boolean inflateArchive( ZipEntry archive, File setupLatest){
		boolean returnCode = true;
		BufferedOutputStream box = null;
		FileOutputStream fox = null; 
		File currentPath = setupLatest;
		ZipInputStream zix = null;
		
		try {
			
			zix = new ZipInputStream(this.getInputStream( archive ));
			ZipEntry zit = null;

			// Files are placed by base name into the folder of the latest directory entry: "img/"
			// then "img/a.jpg" gives setupLatest/img/a.jpg, while a file with no directory entry
			// before it lands in currentPath as last set.
			while( (zit = zix.getNextEntry()) != null ){
				if( zit.isDirectory() ){
					currentPath = new File( setupLatest, zit.getName() );
					// Each path is checked before anything is created, so a name such as "../x"
					// aborts extraction with an IOException.
					if( !isWithinFolder( setupLatest, currentPath ) ){
						throw new IOException( "Archive entry outside extraction folder: " + zit.getName() );
					}
					// mkdir makes a single level, so parent directory entries must come first.
					currentPath.mkdir();
				} else {
					File file = new File( currentPath, zit.getName().substring(zit.getName().lastIndexOf("/")+1 ));
					if( !isWithinFolder( setupLatest, file ) ){
						throw new IOException( "Archive entry outside extraction folder: " + zit.getName() );
					}
					fox = new FileOutputStream(file);
					box = new BufferedOutputStream(fox, SystemArchive.BufferSize );
					int bufferSize = 0;
					byte bufferData[] = new byte[SystemArchive.BufferSize];
					while( (bufferSize = zix.read(bufferData, 0, SystemArchive.BufferSize)) != -1) {
						box.write(bufferData, 0, bufferSize);
					}
					box.flush();
					
					box.close();
					box = null;
					fox = null;
				}
			}
				
		} catch ( Exception exception ){
			returnCode = false;
			exception.printStackTrace( System.err );
		} finally {
			// Closing the buffered stream also closes the file stream beneath it, so only one of
			// them is closed.
			try { if( box != null ) box.close(); else if( fox != null ) fox.close(); } catch ( IOException ignored ){}
			try { if( zix != null ) zix.close(); } catch ( IOException ignored ){}
		}

		return returnCode;
	}

	/**
	 * Canonical paths resolve ".." and links. Appending the separator to the base keeps /out2/x
	 * from counting as inside /out.
	 */
	private static boolean isWithinFolder( File base, File target ) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
		return targetPath.equals( basePath ) || targetPath.startsWith( prefix );
	}

	public void listSystemArchive(){
		System.out.println("================================================================");
		
		Enumeration enumeration = this.entries();
		ZipEntry entry = null;
		while( enumeration.hasMoreElements() ){
			entry = (ZipEntry)enumeration.nextElement();
			// For entries whose name ends in "lpt", the inner names are printed tab-indented
			// before the entry itself, and errors while reading them are ignored.
			if (entry.getName().endsWith( "lpt" )){
				ZipInputStream zix = null;
				try {
					ZipEntry zit = null;
					zix = new ZipInputStream(this.getInputStream( entry ));
					System.out.println("	-----------------------------------------------------------");
					while ((zit = zix.getNextEntry()) != null ){
						System.out.println("	'" + zit.getName() + "'");
					}
					System.out.println("	-----------------------------------------------------------");
					zix.close();
				} catch(Exception ex){
					if( zix != null ){
						try { zix.close(); } catch (IOException ignored) {}
					}
				}
			}
			System.out.println( entry );
		}
		
		System.out.println("================================================================");
	}
	
	public File getArchiveFile(){
		return this.mArchiveFile;
	}
	
	/**
	 * The flag is cleared only after super.close returns, so it stays true if closing throws.
	 */
	public void close() throws IOException{
		super.close();
		this.mArchiveOpen = false;
	}
}
