package seltato;

/** Marker interface. */
public interface SecureChannelMarker {

}
