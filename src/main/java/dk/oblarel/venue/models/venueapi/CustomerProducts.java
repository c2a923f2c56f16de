/*
 * Customer holdings as five lists: tickets, event products, season cards, products and vouchers.
 * Each field starts as an empty list, so a list missing from the parsed reply stays empty. The
 * getters return the lists themselves, not copies, so a caller's changes are seen by every holder.
 */
package dk.oblarel.venue.models.venueapi;

import java.util.ArrayList;

/**
 * What the customer holds at the club: tickets (allEvents), event products, season cards, products and vouchers.
 */
public class CustomerProducts {
    private ArrayList<Event> allEvents = new ArrayList<>();
    private ArrayList<CustomerEvents> events = new ArrayList<>();
    private ArrayList<CustomerSeasonCards> seasons = new ArrayList<>();
    private ArrayList<Product> products = new ArrayList<>();
    private ArrayList<Voucher> vouchers = new ArrayList<>();

    public ArrayList<Event> getAllEvents() {
        return allEvents;
    }

    public ArrayList<CustomerEvents> getEvents() {
        return events;
    }

    public ArrayList<CustomerSeasonCards> getSeasons() {
        return seasons;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public ArrayList<Voucher> getVouchers() {
        return vouchers;
    }
}
