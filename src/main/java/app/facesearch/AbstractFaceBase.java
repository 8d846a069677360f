/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.facesearch;

public abstract class AbstractFaceBase {
}
