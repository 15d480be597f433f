/*
 * Exception carrying a detail text and the SpacePermission it concerns; the text is kept in its
 * own field, not passed to Exception.
 */
package unnamed;

public class PermissionException extends Exception
{

    String detail;
    
    SpacePermission source;

    public PermissionException(String message, SpacePermission source)
    {
        super();
        this.detail = message;
        this.source = source;
    }
    
    public String toString()
    {
    	// Joins the permission's class name, the detail, and the permission's name and text with
    	// semicolons.
    	return source.getClass().getName() + ";" + detail + ";" + source.getName() + ";" + source.toString();
    }
}
