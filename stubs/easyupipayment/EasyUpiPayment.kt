// Stand-in for the UPI payment library dev.shreyaspatil.easyupipayment, which is not served here. It sends the UPI
// request as a view intent, but no payment app answers here: every payment reports an unpaid (FAILURE) transaction.
package dev.shreyaspatil.easyupipayment

import android.app.Activity
import android.content.Intent
import android.net.Uri

import dev.shreyaspatil.easyupipayment.listener.PaymentStatusListener
import dev.shreyaspatil.easyupipayment.model.PaymentApp
import dev.shreyaspatil.easyupipayment.model.TransactionDetails
import dev.shreyaspatil.easyupipayment.model.TransactionStatus

class EasyUpiPayment private constructor(
    private val activity: Activity,
    private val uri: Uri,
    private val transactionId: String
) {
    private var listener: PaymentStatusListener? = null

    fun setPaymentStatusListener(listener: PaymentStatusListener) {
        this.listener = listener
    }

    fun startPayment() {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        // Reports at once, inside startPayment; the library instead reports only after the UPI app
        // returns its result.
        listener?.onTransactionCompleted(TransactionDetails(transactionId, TransactionStatus.FAILURE))
    }

    class Builder(private val activity: Activity) {
        private var payeeVpa = ""
        private var payeeName = ""
        private var transactionId = ""
        private var transactionRefId = ""
        private var description = ""
        private var amount = ""

        // Any UPI app may answer and no merchant code is sent: the request names neither
        fun with(app: PaymentApp) = this
        fun setPayeeMerchantCode(code: String) = this

        fun setPayeeVpa(vpa: String) = apply { payeeVpa = vpa }
        fun setPayeeName(name: String) = apply { payeeName = name }
        fun setTransactionId(id: String) = apply { transactionId = id }
        fun setTransactionRefId(id: String) = apply { transactionRefId = id }
        fun setDescription(note: String) = apply { description = note }
        fun setAmount(value: String) = apply { amount = value }

        fun build(): EasyUpiPayment {
            check('@' in payeeVpa) { "Payee VPA is invalid: '$payeeVpa'" }
            check(Regex("\\d+\\.\\d\\d").matches(amount)) { "Amount should be in the form 123.00: '$amount'" }
            val uri = Uri.parse("upi://pay").buildUpon()
                .appendQueryParameter("pa", payeeVpa)
                .appendQueryParameter("pn", payeeName)
                .appendQueryParameter("tr", transactionRefId)
                .appendQueryParameter("tn", description)
                .appendQueryParameter("am", amount)
                .appendQueryParameter("cu", "INR")
                .build()
            return EasyUpiPayment(activity, uri, transactionId)
        }
    }
}
