/*
 * Declares two print operations: a table break-up slip with the player's old table and seat, and
 * an addition slip with buy-in, chips, sequence, footer, note and re-entry and cash flags.
 */
package it.ralnelio.cm.platform;

public interface PrintService {

	void printTableBreakUp(final String clubName, final String clubCode, final String tournamentName, final String day, final String firstName, final String lastName, final Long regId, final Integer table,
			final Integer seat, final String cardNumber, final Integer sourceTable, final Integer sourceSeat);

	void printAddition(String clubName, String clubCode, String tournamentName, String day, String firstName, String lastName, Long regId,
			final String buyIn, Integer table, Integer seat, Integer seq, String cardNumber, String chips, String footer, String note, boolean isReEntry, boolean isCash);
}
