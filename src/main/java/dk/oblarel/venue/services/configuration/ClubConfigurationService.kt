/*
 * Keeps the list of club configurations in a StorageHandler file and the chosen club's venue id in
 * the default shared preferences, and finds the selected club by matching the two. getSelectedClub
 * depends on setConfigurations having written the file; with no file it returns null.
 */
package dk.oblarel.venue.services.configuration

import android.content.Context
import android.preference.PreferenceManager

import dk.oblarel.venue.handlers.StorageHandler
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration

class ClubConfigurationService {
    companion object {
        private const val SELECTED_CLUB_KEY = "ClubConfigurationService.SELECTED_CLUB_KEY"
        /**
         * This is the default venue id read back when no club has been stored; it matches a club
         * only if some configuration carries this same venueId.
         */
        const val LOGGED_OUT_SELECTED_CLUB_VENUE_ID = "-999"

        fun setConfigurations(context: Context, configs: List<ClubConfiguration>) {
            val storageHandler = StorageHandler.getInstance(context)
            storageHandler.saveFile(Array<ClubConfiguration>::class.java, configs.toTypedArray(), "FILE_CLUB_CONFIG")
        }

        fun getConfigurations(context: Context): List<ClubConfiguration> {
            val storageHandler = StorageHandler.getInstance(context)
            // A missing file gives an empty list instead of null.
            return storageHandler.readFile(Array<ClubConfiguration>::class.java, "FILE_CLUB_CONFIG")?.toList() ?: mutableListOf()
        }

        fun getSelectedClub(context: Context): ClubConfiguration? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val selectedClubId = preferences.getString(SELECTED_CLUB_KEY, LOGGED_OUT_SELECTED_CLUB_VENUE_ID)

            val configurations = getConfigurations(context)
            // With exactly one configuration, that one is returned whatever id is stored.
            // Otherwise the stored id is matched against venueId: configs with ids 1 and 2 and a
            // stored 2 give the second, and zero configs give null.
            return when {
                configurations.size == 1 -> configurations[0]
                else -> getConfigurations(context).find { it.venueId == selectedClubId; }
            }
        }

        fun setSelectedClub(context: Context, venueId: String) {
            // commit() writes synchronously, and its boolean result is ignored.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(SELECTED_CLUB_KEY, venueId)
                    .commit()
        }

    }
}
