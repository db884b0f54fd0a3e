package com.rennedex.app.viewmodel

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.rennedex.app.RenneDexApplication

/**
 * Extension function που "τραβάει" την κεντρική Application Class (RenneDexApplication)
 * από τα CreationExtras, επιτρέποντάς της να δώσει το Repository
 * και τις ρυθμίσεις στα ViewModels.
 */
fun CreationExtras.renneDexApplication(): RenneDexApplication =
    (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as RenneDexApplication)
