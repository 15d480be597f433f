/*
 * Package-private empty class with no fields, constructors or methods.
 */
package unnamed;

class SpinfuClosure {}
