/*
 * Data holder for one check-in; postCheckins sends its id and checkedAt.
 */
package br.com.bradarex.checkin.models;

public class Checkin {

    public String checkedAt;

    public Integer eventId;

    public Integer id;
    
}
