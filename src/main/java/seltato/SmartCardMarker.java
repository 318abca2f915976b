package seltato;

/** Marker interface. */
public interface SmartCardMarker
{
}
