package com.nornenix.player.ui.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.nornenix.player.player.PlayerController

// 重组时用保存的参数与状态位重新执行播放器界面内容
class PlayerScreenLambda11(
    val state: PlayerController.PlayerUiState,
    val isVisible: Boolean,
    val position: Long,
    val onChange: (Boolean) -> Unit,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val onAction4: () -> Unit,
    val onAction5: () -> Unit,
    val onAction6: () -> Unit,
    val onAction7: () -> Unit,
    val onAction8: () -> Unit,
    val onAction9: () -> Unit,
    val onAction10: () -> Unit,
    val onAction11: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : (Composer, Int) -> Unit {
    /**
     * Invoked with a composer and a force value; every captured field is passed through unchanged.
     */
    override fun invoke(
        composer: Composer,
        force: Int
    ) {
        // Argument order must match the callee's parameter list exactly. The eleven () -> Unit
        // actions share one type, so a swapped pair still compiles but wires the wrong action.
        restartPlayerScreenContent(
            state,
            isVisible,
            position,
            onChange,
            onAction1,
            onAction2,
            onAction3,
            onAction4,
            onAction5,
            onAction6,
            onAction7,
            onAction8,
            onAction9,
            onAction10,
            onAction11,
            modifier,
            changed,
            changed1,
            changed2,
            composer,
            force
        )
    }
}
