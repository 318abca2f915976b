/*
 * Marker interface for font models; it declares no members.
 */
package seltato;

public interface FontSource {

}
