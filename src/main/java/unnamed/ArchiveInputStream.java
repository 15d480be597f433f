/*
 * Opens a file for reading and records each stream in a process-wide table keyed by its resource's
 * id, so every stream still open for one resource can be closed together. Building a stream with a
 * resource registers it, close unregisters it, and closeStreams drains and closes all the streams
 * of one resource.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
* Keeps the open streams of each resource in a hashtable,
* so that they can all be closed.
*/
public class ArchiveInputStream extends FileInputStream
{	
	/**
	 * Maps a resource id to the list of streams opened for it and not yet closed. It is shared by
	 * every instance.
	 */
	private static Hashtable openStreams = new Hashtable();
	Resource resource;

	public ArchiveInputStream( Resource r, File file) throws FileNotFoundException
	{
		super(file);
		this.resource = r;
		synchronized( openStreams )
		{
			// The first stream for an id creates its list, and later streams are appended to that
			// list.
			if( openStreams.containsKey( resource.getResourceId() ))
			{
				((ArrayList)openStreams.get( resource.getResourceId() )).add( this );
			}
			else
			{
				ArrayList ar = new ArrayList();
				ar.add( this );
				openStreams.put( resource.getResourceId(), ar );
			}
		}
	}

	private ArchiveInputStream(File file) throws FileNotFoundException
	{
		super(file);
	}

	private ArchiveInputStream(FileDescriptor fd)
	{
		super(fd);
	}

	private ArchiveInputStream(String name) throws FileNotFoundException 
	{
		super(name);
	}

	public void close() throws IOException
	{
		ArrayList ar = (ArrayList)openStreams.get( resource.getResourceId() );
		if( ar != null )
		{
			ar.remove( this );
			// Dropping the emptied list keeps the table holding only ids that still have open
			// streams.
			if( ar.size() <= 0 )
			{
				openStreams.remove( resource.getResourceId() );
			}
		}
		super.close();
	}
	
	public static void closeStreams( String resourceId )
	{
		ArrayList ar = (ArrayList)openStreams.get( resourceId );
		while( ar != null && ar.size() > 0 )
		{
			// Taking the stream off the list before closing it makes each pass shrink the list, so
			// the loop ends once the list is empty.
			ArchiveInputStream stream = (ArchiveInputStream)ar.remove(0);
			if( stream != null )
			{
				try {
					stream.close();
				} catch( IOException e ) {
					Log.err("ArchiveInputStream:stopStream", e );
				}
			}
		}
	}
}
