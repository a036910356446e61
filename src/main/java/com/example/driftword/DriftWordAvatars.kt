package com.example.driftword

object DriftWordAvatars {
    /**
     * Ids are zero-padded to two digits, so 7 becomes "avatar_07".
     */
    val allAvatars: List<DriftWordAvatar> = (1..20).map { 
        DriftWordAvatar("avatar_${it.toString().padStart(2, '0')}", "Avatar $it") 
    }

    // Every player falls back to the default flag, whatever the player id.
    fun getFallbackAvatarId(playerId: String): String {
        return CountryData.defaultFlagCode
    }
}
