/*
 * Collects a recipient name, phone and full address for one win record and sends them through
 * saveGrabAddress when 保存 is tapped. Each field lives in its own remembered MutableState that
 * AddressLine edits directly. A saving flag disables the button while the request runs. Name and
 * phone go to saveGrabAddress as state objects, while the address goes as trimmed text, and onDone
 * and onClose are handed over so that call decides how the sheet ends.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** 中奖记录填写收货地址（Grab.setWinAddress）：收货人、手机号、详细地址，保存成功后关闭。 */
@Composable
internal fun WinAddressSheet(recordId: String, onDone: () -> Unit, onClose: () -> Unit) {
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val detail = remember { mutableStateOf("") }
    // The button's onClick sets saving to true before launching, and the flag is then handed to
    // saveGrabAddress. While it stays true, ready is false, so a second tap cannot start a second
    // request.
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // All three fields must contain something other than whitespace, and no save may be running. A
    // phone typed as three spaces keeps the button disabled.
    val ready = !saving.value && name.value.isNotBlank() && phone.value.isNotBlank() && detail.value.isNotBlank()
    PageSheet(onClose) {
        Column(Modifier.fillMaxSize()) {
            NavBar("填写收货地址", { GrabAddressCancelButton(onClose) }, {
                BarButton("保存", bold = true, enabled = ready, onClick = {
                    saving.value = true
                    scope.launch { saveGrabAddress(recordId, detail.value.trim(), name, phone, onDone, onClose, saving) }
                })
            })
            BarHairline()
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("恭喜中奖！填写收货信息后，我们会尽快为你发货", color = Jy.text2, fontSize = Fs.footnote)
                AddressLine(name, "收货人")
                AddressLine(phone, "手机号", KeyboardType.Phone)
                AddressLine(detail, "省市区 + 详细地址", singleLine = false)
            }
        }
    }
}

/**
 * The text is read from the state and written back to it on every change, so the parent's ready
 * check sees each keystroke. The address field passes singleLine = false so long addresses can
 * wrap.
 */
@Composable
private fun AddressLine(v: MutableState<String>, hint: String, type: KeyboardType = KeyboardType.Text, singleLine: Boolean = true) =
    PlainField(v.value, { v.value = it }, hint,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Jy.card).padding(14.dp),
        singleLine = singleLine, keyboardType = type)
