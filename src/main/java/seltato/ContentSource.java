package seltato;

/**
 * Marker for objects that carry signed content.
 */
public interface ContentSource {
}
