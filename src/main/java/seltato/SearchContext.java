package seltato;

/** Context of a card search. */
public class SearchContext
{
}
