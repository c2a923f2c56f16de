package dk.oblarel.venue.models.appmodels

/**
 * A tap on a list card, with the item the card shows.
 */
class Onclick(val item: Any?)
