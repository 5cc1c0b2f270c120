package com.lanrelin.plus.data

/**
 * An entry of iptv-org's languages.json (LiveTvApi.getLanguages). No field of it is read yet.
 */
class TvLanguage
