package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Caches the public methods of a target class by name and invokes them by
 * name.
 * <p>
 * The cache is filled once at construction; changing the target with
 * setTarget does not refresh it.
 */
public class MethodInvoker
{
	/**
	 * Cache of the methods, keyed by method name.
	 */
	protected Hashtable methodTable;

	/**
	 * Name of the target, used in error messages.
	 */
	protected String targetName;

	/**
	 * The class whose methods are cached.
	 */
	protected Object target;

	/**
	 * Caches the public methods of the target.
	 * 
	 * @param tn name of the target.
	 * @param t the target class.
	 */
	public MethodInvoker(String tn, Object t)
	{
		methodTable = new Hashtable();

		targetName = tn;
		target = t;

		cacheMethods();
	}

	/**
	 * Leaves methodTable null, so a subclass must fill it before calling invoke.
	 */
	protected MethodInvoker()
	{
	}

	/**
	 * Invokes the cached method with the given name on the target.
	 * 
	 * @throws IllegalAccessException if no method with that name is cached.
	 */
	public Object invoke(String method, Object[] params) throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException
	{
		// The target Class is passed as the receiver, and Method.invoke ignores the receiver only
		// for static methods.
		if (methodTable.containsKey(method))
			return ((Method) methodTable.get(method)).invoke(target, params);

		throw new IllegalAccessException(method + " not found in class " + targetName + ".");
	}

	/**
	 * Uses the method getMethods and places them in the hash table
	 * <code>methodTable</code>.
	 */
	protected void cacheMethods()
	{
		// target must be a Class object, or the cast throws ClassCastException.
		Method[] methods = ( (Class) target).getMethods();

		// Overloads share one key, so only the last one in getMethods order is kept, and that
		// order is unspecified.
		for (int i = 0; i < methods.length; i++)
			methodTable.put(methods[i].getName(), methods[i]);
	}

	/**
	 * Returns the target whose methods are cached.
	 */
	public Object getTarget()
	{
		return target;
	}

	/**
	 * Sets the target.
	 * 
	 * @param t the target.
	 */
	public void setTarget(Object t)
	{
		// The cache keeps the methods of the old target.
		target = t;
	}

}
