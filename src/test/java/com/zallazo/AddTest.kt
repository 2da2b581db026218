/*
 * Drives the Add Points screen under Robolectric against the local Backend server, checking what
 * it shows, stores, starts and toasts. Each test opens a fresh screen through open(), which stores
 * a signed-in user in the myApp preferences, and uses waitFor(), which idles the main looper until
 * network answers land. Payment tests wait for the wallet settings first, since the UPI id and the
 * deposit range come from them. EasyUpiPayment reports FAILURE as soon as it starts, so the other
 * results are fed straight to the screen's listener methods.
 */
package com.zallazo

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import backend.Backend
import dev.shreyaspatil.easyupipayment.model.TransactionDetails
import dev.shreyaspatil.easyupipayment.model.TransactionStatus

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddTest {
    /**
     * A getter, so each read sees the current contents of the same myApp file that open() fills.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("myApp", Context.MODE_PRIVATE)
    /**
     * Null until a toast has been shown; each read returns the newest text.
     */
    private val toast get() = ShadowToast.getTextOfLatestToast()

    /**
     * The wallet message appears only once the /wallet answer has been handled.
     */
    private fun loaded() = open().also { add -> waitFor { add.tvAddMessage.text.isNotEmpty() } }

    private fun pay(add: Add, amount: String) {
        add.amount!!.setText(amount)
        add.add!!.performClick()
    }

    @Test
    fun opensWithItsViewsInTheStoredLanguage() {
        val add = open("hi")
        assertEquals("hi", add.resources.configuration.locales[0].language)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(add.tab1.visibility, add.tab2.visibility))
    }

    @Test
    fun loadsTheWalletSettingsOrToastsTheError() {
        val add = loaded()
        // The QR image loads separately from the message, so the test waits for its bitmap as
        // well.
        waitFor { (add.ivQr.drawable as? BitmapDrawable)?.bitmap?.width == 120 }
        assertEquals("Scan the QR with any UPI app, then send the payment's screenshot to the admin on WhatsApp.", add.tvAddMessage.text)
        assertEquals(listOf("zallazo@upi", "Zallazo", "100", "50000"),
            listOf("upi_payment_id", "upi_name", "min_deposit", "max_deposit").map { prefs.getString(it, null) })
        // With the server stopped, a newly built screen's wallet request fails, and that failure
        // should show as a toast.
        Backend.stop()
        Robolectric.buildActivity(Add::class.java).setup()
        waitFor { toast?.startsWith("Register error") == true }
    }

    @Test
    fun quickAmountsFillTheAmount() {
        val add = open()
        val quick = listOf(R.id.tv1 to "500", R.id.tv2 to "750", R.id.tv3 to "1000", R.id.tv4 to "5000", R.id.tv5 to "10000", R.id.tv6 to "20000")
        for ((id, amount) in quick) {
            add.findViewById<View>(id).performClick()
            assertEquals(amount, add.amount!!.text.toString())
        }
    }

    @Test
    fun tabsSwitchBetweenAmountAndQr() {
        val add = open()
        add.tabLayout.getTabAt(1)!!.select()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(add.tab1.visibility, add.tab2.visibility))
        add.tabLayout.getTabAt(0)!!.select()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(add.tab1.visibility, add.tab2.visibility))
    }

    @Test
    fun refusesAnEmptyOrOutOfRangeAmount() {
        val add = loaded()
        // An empty amount marks the field, while 50 falls below min_deposit 100 and brings up a
        // dialog naming the range.
        pay(add, "")
        assertEquals("Required !", add.amount!!.error)
        pay(add, "50")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Amount should be between 100 and 50000", dialog.findViewById<TextView>(android.R.id.message).text)
    }

    @Test
    fun paysByUpiThenHandlesEachResult() {
        val add = loaded()
        pay(add, "500")
        // build() accepts only digits, a dot and two digits, so the amount 500 must arrive in the
        // UPI request as 500.00.
        val upi = shadowOf(add).nextStartedActivity.data!!
        assertEquals(listOf("zallazo@upi", "500.00", "Add Points to Zallazo"), listOf("pa", "am", "tn").map { upi.getQueryParameter(it) })
        // Failed is the toast for the FAILURE that startPayment reports right away.
        assertEquals("Failed", toast)
        add.onTransactionCompleted(TransactionDetails("TID1", TransactionStatus.SUBMITTED))
        assertEquals("Pending | Submitted", toast)
        add.onTransactionCancelled()
        assertEquals("Cancelled by user", toast)
        // Only SUCCESS posts the deposit, with trans_detail set to Other&&&& plus the transaction
        // id, and then closes the screen.
        add.onTransactionCompleted(TransactionDetails("TID1", TransactionStatus.SUCCESS))
        waitFor { add.isFinishing }
        assertEquals(mapOf("phone_number" to "9876543210", "amount" to "500", "trans_detail" to "Other&&&&TID1"), Backend.deposits.last())
        assertEquals("Deposit of Rs 500 recorded", toast)
    }

    @Test
    fun keepsTheScreenOpenWhenThePaymentOrItsRecordIsRefused() {
        val add = loaded()
        // An empty UPI id makes build() fail its check, and without a mobile number the deposit
        // lacks phone_number.
        prefs.edit().putString("upi_payment_id", "").remove("mobile").commit()
        pay(add, "500")
        assertEquals("Payee VPA is invalid: ''", toast)
        add.onTransactionCompleted(TransactionDetails("TID2", TransactionStatus.SUCCESS))
        waitFor { toast == "Missing phone_number" }
        // With the server down the deposit request itself fails, and the screen must stay open.
        Backend.stop()
        add.onTransactionCompleted(TransactionDetails("TID3", TransactionStatus.SUCCESS))
        waitFor { toast?.startsWith("Deposit not saved") == true }
        assertFalse(add.isFinishing)
    }

    @Test
    fun contactsTheAdminOnWhatsapp() {
        val add = open()
        add.llWhatsapp.performClick()
        assertEquals("Neither WhatsApp nor WhatsApp Business is installed on your phone", toast)
        shadowOf(add.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        add.llWhatsapp.performClick()
        // The started intent carries, as its EXTRA_INTENT, a view intent for the installed
        // package; the stored number 9123456780 becomes +919123456780.
        val view = shadowOf(add).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf("com.whatsapp", "https://api.whatsapp.com/send?phone=+919123456780"), listOf(view.`package`, view.dataString))
    }

    @Test
    fun backArrowAndBackKeyClose() {
        val add = open()
        add.ivBack.performClick()
        assertTrue(add.isFinishing)
        val other = open()
        // Both key down and key up are sent, as a real back press would send them.
        other.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        other.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(other.isFinishing)
    }
}
