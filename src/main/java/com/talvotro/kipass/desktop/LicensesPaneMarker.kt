package com.talvotro.kipass.desktop

private object LicensesPaneMarker
