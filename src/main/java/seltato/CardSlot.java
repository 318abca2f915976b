package seltato;

/** The slot of a card, as the user interface shows it. */
public class CardSlot
{
}
