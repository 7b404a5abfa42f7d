/*
 * Packages a reload of service companies from the view model as a plain no-argument callback.
 */
package com.raldetro.ui.screens

import com.raldetro.viewmodel.ServiceCompanyViewModel

internal class RefreshServiceCompaniesAction(private val viewModel: ServiceCompanyViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.getServiceCompanies()
    }
}
