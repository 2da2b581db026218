/*
 * Runs a screen for topping up a balance through a UPI payment, with a second tab offering a QR
 * image and a WhatsApp contact link. On start, getWallet posts the user's phone number and stores
 * the payee UPI id, payee name, deposit limits and QR link in the "myApp" preferences. The add
 * button then goes through deposit, addFund and payUsingUpi, which read those stored values back,
 * so they only hold server values once that first request has answered. The payment library
 * reports back through the PaymentStatusListener methods, and a success is then posted to the
 * deposit endpoint by saveOnServer.
 */
package com.zallazo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso

import dev.shreyaspatil.easyupipayment.EasyUpiPayment
import dev.shreyaspatil.easyupipayment.listener.PaymentStatusListener
import dev.shreyaspatil.easyupipayment.model.PaymentApp
import dev.shreyaspatil.easyupipayment.model.TransactionDetails
import dev.shreyaspatil.easyupipayment.model.TransactionStatus

import org.json.JSONException
import org.json.JSONObject

/**
 * Registers itself as the payment status listener, so onTransactionCompleted and
 * onTransactionCancelled are the only way a started payment reports back here.
 */
class Add : AppCompatActivity(), PaymentStatusListener {
    /**
     * Rebuilt on every payUsingUpi call, so it refers only to the latest payment attempt.
     */
    private lateinit var easyUpiPayment: EasyUpiPayment

    /**
     * Wraps the base context before any view is inflated, so the layout and string resources use
     * the saved "lang" value, falling back to "en" when none is stored.
     */
    override fun attachBaseContext(newBase: Context) {
        val prefs = newBase.getSharedPreferences("myApp", MODE_PRIVATE)
        val lang = prefs.getString("lang", "en") ?: "en"
        super.attachBaseContext(LocaleHelper.setLocale(newBase, lang))
    }

    var final_amt: String? = null
    lateinit var ivBack: ImageView
    lateinit var sharedPreferences: SharedPreferences

    /**
     * Set to "Other" in payUsingUpi and sent as the prefix of the trans_detail value after a
     * successful payment.
     */
    private var payType = ""

    var amount: EditText? = null

    private lateinit var tv1: TextView
    private lateinit var tv2: TextView
    private lateinit var tv3: TextView
    private lateinit var tv4: TextView
    private lateinit var tv5: TextView
    private lateinit var tv6: TextView
    var add: TextView? = null

    private lateinit var payeeVpa: String
    private lateinit var payeeName: String

    lateinit var tabLayout: TabLayout
    lateinit var tab1: ScrollView
    lateinit var tab2: ScrollView

    lateinit var llWhatsapp: LinearLayout
    lateinit var ivQr: ImageView
    lateinit var tvAddMessage: TextView

    /**
     * Kept in the companion object, so every instance of this activity shares the same queue.
     */
    companion object {
        private var requestQueue: RequestQueue? = null
    }

    // One request queue for the whole app, made on first use
    private val queue: RequestQueue
        get() = requestQueue ?: Volley.newRequestQueue(applicationContext).also { requestQueue = it }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add)
        sharedPreferences = getSharedPreferences("myApp", MODE_PRIVATE)

        amount = findViewById(R.id.amount)

        add = findViewById(R.id.btnAdd)
        tv1 = findViewById(R.id.tv1)
        tv2 = findViewById(R.id.tv2)
        tv3 = findViewById(R.id.tv3)
        tv4 = findViewById(R.id.tv4)
        tv5 = findViewById(R.id.tv5)
        tv6 = findViewById(R.id.tv6)

        llWhatsapp = findViewById(R.id.llWhatsapp)
        ivQr = findViewById(R.id.ivQr)

        tabLayout = findViewById(R.id.tabLayout)
        tab1 = findViewById(R.id.tab1)
        tab2 = findViewById(R.id.tab2)

        tvAddMessage = findViewById(R.id.tvAddMessage)

        ivBack = findViewById(R.id.ivBack)
        ivBack.setOnClickListener {
            finish()
        }
        // Each preset sets the field text to a fixed amount, which still goes through the same
        // limit checks as a typed amount.
        tv1.setOnClickListener {
            amount!!.setText("500")
        }
        tv2.setOnClickListener {
            amount!!.setText("750")
        }
        tv3.setOnClickListener {
            amount!!.setText("1000")
        }
        tv4.setOnClickListener {
            amount!!.setText("5000")
        }
        tv5.setOnClickListener {
            amount!!.setText("10000")
        }
        tv6.setOnClickListener {
            amount!!.setText("20000")
        }

        // Fires the request without waiting, so the limits and payee details in preferences may
        // still be empty or old while the user is typing.
        getWallet()

        // Position 0 shows tab1 and hides tab2, and position 1 does the opposite; before any tab
        // is selected, both keep their visibility from the layout.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when (tab?.position) {
                    0 -> {
                        tab1.visibility = View.VISIBLE
                        tab2.visibility = View.GONE
                    }

                    1 -> {
                        tab1.visibility = View.GONE
                        tab2.visibility = View.VISIBLE

                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

        })

        add!!.setOnClickListener {
            amount!!.error = null
            // Trimming with it <= ' ' strips spaces and any control characters from both ends, so
            // an input of only spaces counts as empty.
            final_amt = amount!!.text.toString().trim { it <= ' ' }
            var view: View? = null
            var cancel = false
            // Only emptiness is checked here; the range check comes later in deposit.
            if (TextUtils.isEmpty(final_amt)) {
                amount!!.error = "Required !"
                view = amount
                cancel = true
            }
            if (cancel) {
                view!!.requestFocus()
            } else {
                deposit(final_amt!!)
            }
        }
        llWhatsapp.setOnClickListener {
            val contact = "+91" + sharedPreferences.getString("admin_whatsapp", "") // use country code with your phone number
            // The phone number is taken from "admin_whatsapp" with "+91" added in front, so an
            // empty stored value gives a link carrying only "+91".
            val url = "https://api.whatsapp.com/send?phone=$contact"
            val pm: PackageManager = packageManager
            // One intent is added for each of the two WhatsApp packages that getPackageInfo finds;
            // a missing package throws NameNotFoundException, which is swallowed so the other one
            // can still be tried.
            val listOfIntents: MutableList<Intent> = ArrayList()
            try {
                pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
                val sendIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                sendIntent.setPackage("com.whatsapp")
                listOfIntents.add(sendIntent)
            } catch (e: PackageManager.NameNotFoundException) {
            }
            try {
                pm.getPackageInfo("com.whatsapp.w4b", PackageManager.GET_ACTIVITIES)
                val sendIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                sendIntent.setPackage("com.whatsapp.w4b")
                listOfIntents.add(sendIntent)
            } catch (e: PackageManager.NameNotFoundException) {
            }

            // If whatsApp and Whatsapp business both are installed
            // 1.Create Chooser
            // 2.Convert [List<Intent> -> Intent[]
            // 3.Provide current context
            // 4.Start activity
            if (!listOfIntents.isEmpty()) {
                // The first intent becomes the chooser's main target, and any remaining one is
                // passed as an extra initial option; with only one app installed, the chooser
                // offers just that app.
                val chooserIntent = Intent.createChooser(listOfIntents.removeAt(0), "Open with")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, listOfIntents.toTypedArray())
                startActivity(chooserIntent)
            } else
                Toast.makeText(
                    this,
                    "Neither WhatsApp nor WhatsApp Business is installed on your phone",
                    Toast.LENGTH_SHORT
                ).show()
        }
    }

    /**
     * Posts phone_number, taken from the stored "mobile" value, and copies the fields of the
     * response's "data" object into preferences for later use by deposit and addFund.
     */
    private fun getWallet() {

        val url = Config.WALLET_API
        val stringRequest: StringRequest =
            object : StringRequest(
                Method.POST, url,
                Response.Listener { response ->

                    try {
                        // If the response is not JSON or has no "data" object, a JSONException is
                        // thrown before anything is saved, and the previously stored values stay
                        // in place.
                        val obj = JSONObject(response)
                        val json = obj.getJSONObject("data")
                        val editor = sharedPreferences.edit()
                        editor.putString(
                            "upi_payment_id",
                            json.optString("upi_payment_id")
                        )
                        editor.putString(
                            "upi_name",
                            json.optString("upi_name")
                        )
                        // The limits are read from the response keys "min_deposite" and
                        // "max_deposite" but saved as "min_deposit" and "max_deposit". optString
                        // gives "" for a missing key, which later parses to a limit of 0.0.
                        editor.putString(
                            "min_deposit",
                            json.optString("min_deposite")
                        )
                        editor.putString(
                            "max_deposit",
                            json.optString("max_deposite")
                        )
                        editor.putString("qr", json.optString("qr"))
                        editor.apply()

                        // Loads the image from the same QR link that was just saved.
                        Picasso.get().load(json.optString("qr")).into(ivQr)
                        tvAddMessage.text = json.optString("add_message")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error -> // method to handle errors.
                    Toast.makeText(
                        applicationContext,
                        "Register error$error",
                        Toast.LENGTH_LONG
                    ).show()
                }
            ) {
                override fun getParams(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["phone_number"] = sharedPreferences.getString("mobile", "").toString()
                    return params
                }
            }

        queue.add(stringRequest)

    }

    /**
     * Checks the limits a second time, then builds the payment amount and note from stored values
     * and starts the UPI flow.
     */
    private fun addFund(amt: String) {
        if (amt.toDouble() < sharedPreferences.getString("min_deposit", "0")!!
                .toDoubleOrNull() ?: 0.0 ||
            amt.toDouble() > sharedPreferences.getString("max_deposit", "0")!!
                .toDoubleOrNull() ?: 0.0
        ) {
            val builder = AlertDialog.Builder(this@Add)
            builder.setTitle("Info")
            builder.setMessage(
                Html.fromHtml(
                    "Amount should be greater then and equal to RS " + sharedPreferences.getString(
                        "min_deposit",
                        "0"
                    ) + "/- and less then and equal to RS " + sharedPreferences.getString(
                        "max_deposit",
                        "0"
                    ) + "/-"
                )
            )
            builder.setPositiveButton(
                "OK"
            ) { dialog, id -> dialog.cancel() }
            val alertDialog = builder.create()
            alertDialog.show()
        } else {


            // Taken from preferences and saved in fields; if getWallet has not stored them yet,
            // both are empty strings.
            payeeVpa = sharedPreferences.getString("upi_payment_id", "")!!
            payeeName = sharedPreferences.getString("upi_name","")!!

            val note = "Add Points to ${getString(R.string.app_name)}"

            // Adds two decimals to the entered text, e.g. "750" becomes "750.00". The server later
            // receives the raw field text instead.
            val amount = amt + ".00"
            payUsingUpi(amount, payeeVpa, payeeName, note)


        }
    }


    private fun payUsingUpi(amount: String, upiId: String, name: String, note: String) {
        // Built from the current epoch milliseconds, e.g. "TID1700000000000", and used as both the
        // transaction id and the reference id.
        val transId: String = "TID" + System.currentTimeMillis()
        // PaymentApp.ALL lets the library offer any installed UPI app instead of a fixed one.
        val app: PaymentApp = PaymentApp.ALL
        payType = "Other"
        val builder: EasyUpiPayment.Builder =
            EasyUpiPayment.Builder(this@Add)
                .with(app)
                .setPayeeVpa(upiId)
                .setPayeeName(name)
                .setTransactionId(transId)
                .setTransactionRefId(transId)
                .setPayeeMerchantCode("")
                .setDescription(note)
                .setAmount(amount)

        // A failure from build() or startPayment() is shown as a toast with the exception message,
        // and no listener callback follows.
        try {
            easyUpiPayment = builder.build()
            easyUpiPayment.setPaymentStatusListener(this@Add)
            easyUpiPayment.startPayment()
            //The payment complete listen with following methods
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this@Add, e.message, Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * The range is inclusive at both ends. For example, with min "100" and max "50000", "750"
     * passes on to addFund. With max still unloaded, the limit is 0.0 and any positive amount is
     * rejected.
     */
    private fun deposit(amount: String) {
        if (amount.toDouble() >= sharedPreferences.getString(
                "min_deposit",
                "0"
            )!!.toDoubleOrNull() ?: 0.0 && amount.toDouble() <= sharedPreferences.getString("max_deposit", "0")!!
                .toDoubleOrNull() ?: 0.0
        ) {
            addFund(amount)
        } else {
            // Shows the stored limits as raw strings, so unloaded limits appear as empty text.
            val builder = AlertDialog.Builder(this@Add)
            builder.setTitle("Error")
            builder.setMessage(
                "Amount should be between " + sharedPreferences.getString(
                    "min_deposit",
                    "0"
                ) + " and " + sharedPreferences.getString("max_deposit", "0")
            )
            builder.setPositiveButton(
                "OK"
            ) { dialog, id -> builder.create().dismiss() }
            builder.show()
        }
    }


    /**
     * Reports a finished payment, and retries by the rules of the policy below.
     */
    private fun saveOnServer(details: String) {
        val url = Config.DEPOSIT_API
        val request = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                try {
                    val obj = JSONObject(response)
                    // Only a "success" value of exactly "1" closes the screen; any other value
                    // leaves the user here with the server's message.
                    if (obj.optString("success") == "1") {
                        Toast.makeText(this, obj.optString("msg"), Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(this, obj.optString("msg"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                Toast.makeText(applicationContext, "Deposit not saved: $error", Toast.LENGTH_LONG).show()
            }) {
            override fun getParams(): Map<String, String> {
                // on below line we are creating a
                // map for storing our values in key and value pair.
                val params: MutableMap<String, String> = HashMap()

                // on below line we are passing our key
                // and value pair to our parameters.
                params["phone_number"] = sharedPreferences.getString("mobile", "").toString()
                // Reads the amount field as it is when the request is built, without the ".00"
                // added for the payment, so editing the field after paying changes what is sent.
                params["amount"] = amount!!.text.toString()
                params["trans_detail"] = details
                // at last we are returning our params.
                return params
            }
        }

        // Allows 60000 ms per attempt, with Volley's default retry count and backoff multiplier.
        request.retryPolicy = DefaultRetryPolicy(
            60000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(request)
    }

    /**
     * Only SUCCESS reaches the server. FAILURE and SUBMITTED just show a toast, so a pending
     * payment is never saved by this screen.
     */
    override fun onTransactionCompleted(transactionDetails: TransactionDetails) {
        // Transaction Completed
        when (transactionDetails.transactionStatus) {
            TransactionStatus.SUCCESS -> {
                // Sends, for example, "Other&&&&" followed by the id that the payment app reports.
                saveOnServer(payType + "&&&&" + transactionDetails.transactionId)
            }
            TransactionStatus.FAILURE -> {
                Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show()
            }
            TransactionStatus.SUBMITTED -> {
                Toast.makeText(this, "Pending | Submitted", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only shows a toast. Nothing is sent to the server, and the screen stays open.
     */
    override fun onTransactionCancelled() {
        Toast.makeText(this, "Cancelled by user", Toast.LENGTH_SHORT).show()
    }

    /**
     * Closes the activity directly instead of calling the default back handling.
     */
    override fun onBackPressed() {
        finish()
    }
}
