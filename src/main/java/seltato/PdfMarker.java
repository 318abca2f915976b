/*
 * Declares an empty package-private interface; implementing it adds no methods.
 */
package seltato;

interface PdfMarker {
}
