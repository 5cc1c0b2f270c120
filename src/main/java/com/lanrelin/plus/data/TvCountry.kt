package com.lanrelin.plus.data

/**
 * An entry of iptv-org's countries.json (LiveTvApi.getCountries). No field of it is read yet.
 */
class TvCountry
