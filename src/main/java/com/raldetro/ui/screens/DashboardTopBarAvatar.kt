/*
 * Draws a 40dp round avatar button inside a row, and a click on it navigates to the profile route.
 * On each recomposition it reads the shared UserState. A remote image loaded through Coil is shown
 * only when the state is Success and the avatar string is not blank. Every other case falls back
 * to a person icon tinted to match the container color.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.compose.rememberAsyncImagePainter
import com.raldetro.viewmodel.UserState

internal class DashboardTopBarAvatar(
    private val userState: State<UserState>,
    private val navController: NavController
) {
    @Composable
    fun RowScope.Content() {
        // Any state other than Success makes this cast null, so user is null and the placeholder
        // icon is shown.
        val user = (userState.value as? UserState.Success)?.user
        // The 16dp end padding sits outside the 40dp circle, and clip, click and background apply
        // to the circle. Clip comes before clickable and background so the ripple and the fill
        // stay inside the shape.
        Box(
            modifier = Modifier
                .padding(end = 16.dp)
                .size(40.dp)
                .clip(CircleShape)
                .clickable(onClick = DashboardProfileNavigation(navController))
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center
        ) {
            // The == true check treats a null user, a null avatar or a whitespace-only avatar as
            // absent. For example, an avatar of " " fails isNotBlank and falls through to the
            // icon.
            if (user?.avatar?.isNotBlank() == true) {
                // fillMaxSize with Crop fills the clipped circle, so a non-square image is cropped
                // to cover it instead of leaving empty bands.
                Image(
                    painter = rememberAsyncImagePainter(user.avatar),
                    contentDescription = "头像",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = "头像",
                    tint = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        }
    }
}
