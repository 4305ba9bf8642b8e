/*
 * Declares one operation that takes an SQL string and returns an Integer.
 */
package it.ralnelio.cm.platform;

public interface ManagementService {
    Integer executeUpdate(String sql);
}
