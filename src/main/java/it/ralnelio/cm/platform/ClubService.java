package it.ralnelio.cm.platform;

import it.ralnelio.cm.data.Club;

/**
 * Gives the club of this installation. The program's other parts implement it and register it
 * in AppContext as "clubService".
 */
public interface ClubService {

	Club get();
}
