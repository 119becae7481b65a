package com.solvovel.app.ui

// Where the search is — searching, found, or reported a final result.
internal enum class SearchPhase { Searching, Found, Nobody, Failed }
