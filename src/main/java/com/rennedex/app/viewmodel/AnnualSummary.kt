package com.rennedex.app.viewmodel

/**
 * 📊 AnnualSummary: Ένα "πακέτο" δεδομένων για όλες τις κάρτες της καρτέλας Reports.
 */
data class AnnualSummary(
    val totalEarnings: Double,    // Συνολικά
    val monthlyAverage: Double,   // Μ.Ο. Μήνα
    val bestMonthName: String,    // Π.χ. "Μάρτιος"
    val bestMonthAmount: Double,  // Π.χ. 600€
    val bestSourceName: String,   // Π.χ. "Onlyfans"
    val bestSourceAmount: Double  // Π.χ. 2000€
)
