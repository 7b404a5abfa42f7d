/*
 * Search outcomes: Idle before any query, Loading while it runs, then Success with a list or Error
 * with text.
 */
package com.raldetro.viewmodel

import com.raldetro.models.Company

// 企业搜索状态
sealed class CompanySearchState {
    object Idle : CompanySearchState()
    object Loading : CompanySearchState()
    data class Success(val companies: List<Company>) : CompanySearchState()
    data class Error(val message: String) : CompanySearchState()
}
