/*
 * Declares no operations for route images and has no members.
 */
package ru.privonor.trackme.trackme.db;

public interface RouteImageDao {

}
