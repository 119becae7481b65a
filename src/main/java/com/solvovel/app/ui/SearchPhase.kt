package com.solvovel.app.ui

// Where the search is — searching, found, or reported a final result.
private enum class SearchPhase { Searching, Found, Nobody, Failed }
