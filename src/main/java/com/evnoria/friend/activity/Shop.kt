/*
 * Sells subscriptions through the Poolakey in-app billing library and records a successful
 * purchase both on the app's server and in local prefs. onCreate connects to billing first, then
 * wires the three plan layouts, and finally preselects the middle plan. Tapping txt_shop runs
 * ShopBtn, which starts a purchase of the selected sku. On success, SetSubscription reports that
 * sku to the server. Only when the server answers with status true does ConsumeProduct consume the
 * purchase and set the local subscription flag.
 */
package com.evnoria.friend.activity

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.evnoria.friend.App
import com.evnoria.friend.R
import com.evnoria.friend.api.ApiInterface
import com.evnoria.friend.api.RetrofitClientSocket
import com.evnoria.friend.model.Prefs
import com.evnoria.friend.model.ServerData

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.request.PurchaseRequest

import java.util.Timer

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class Shop : AppCompatActivity() {

    lateinit var prefs: Prefs
    lateinit var img_back: ImageView
    lateinit var re_1:RelativeLayout
    lateinit var re_180:RelativeLayout
    lateinit var re_360:RelativeLayout
    lateinit var txt_shop:TextView
    /**
     * Kept as a field so onDestroy can disconnect the billing connection opened in SetBazaar.
     */
    private lateinit var paymentConnection: Connection
    private lateinit var paymentConfiguration: PaymentConfiguration
    private lateinit var payment: Payment
    /**
     * Starts as sub_6 to match the middle plan that onCreate selects at its end.
     */
    var sku="sub_6"
    var timer: Timer?=null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)

        window.statusBarColor = resources.getColor(R.color.status_2)

        prefs= Prefs()
        prefs.Main(this)


        // Must run before any tap on txt_shop, because ShopBtn uses the payment object created
        // here.
        SetBazaar()

        re_1=findViewById(R.id.re_1)
        re_1.setOnClickListener {
            SelectSub(re_1,1)
        }

        re_180=findViewById(R.id.re_180)
        re_180.setOnClickListener {
            SelectSub(re_180,2)
        }
        re_360=findViewById(R.id.re_360)

        re_360.setOnClickListener {
            SelectSub(re_360,3)
        }



        txt_shop=findViewById(R.id.txt_shop)
        txt_shop.setOnClickListener {
            ShopBtn()
        }


        img_back=findViewById(R.id.img_back)
        img_back.setOnClickListener {
            finish()
        }


        // Must come after all three layouts and txt_shop are assigned, since SelectSub touches
        // every one of them.
        SelectSub(re_180,2)
    }


   fun SetBazaar(){
        val bazaarRsa = App.RSA_KEY
        // With this enabled, the library checks purchase signatures locally against the RSA public
        // key held in App.
        val securityCheck = SecurityCheck.Enable(rsaPublicKey = bazaarRsa)

        paymentConfiguration = PaymentConfiguration(
            localSecurityCheck = securityCheck
        )

        payment = Payment(context = this, paymentConfiguration = paymentConfiguration)

        // A failed connection only shows a toast, and nothing here retries it.
        paymentConnection = payment.connect {
            connectionSucceed {
            }
            connectionFailed {throwable ->
                App.ShowToastError(getString(R.string.error_3))
            }
            disconnected {

            }
        }
    }

    /**
     * Resets all three plans to the unselected drawable, then highlights re. For example,
     * SelectSub(re_360, 3) falls to the else branch, which sets the button text to btn_shop_3 and
     * sku to sub_20; any co other than 1 or 2 does the same.
     */
    fun SelectSub(re:RelativeLayout,co:Int){

        re_360.setBackgroundResource(R.drawable.rectangle1815)
        re_180.setBackgroundResource(R.drawable.rectangle1815)
        re_1.setBackgroundResource(R.drawable.rectangle1815)
        re.setBackgroundResource(R.drawable.rectangle1816)

        when(co){
            1->{
                txt_shop.setText(getString(R.string.btn_shop_1))
                sku="sub_1"
            }
            2->{
                txt_shop.setText(getString(R.string.btn_shop_2))
                sku="sub_6"
            }

            else->{
                txt_shop.setText(getString(R.string.btn_shop_3))
                sku="sub_20"
            }
        }

    }



    fun ShopBtn(){


        val purchaseRequest = PurchaseRequest(
            productId = sku,
            payload =prefs.GetAndroidId())


        val registry = activityResultRegistry
        payment.purchaseProduct(registry, purchaseRequest) {
            purchaseFlowBegan {
            }
            failedToBeginFlow { throwable ->
                App.ShowToastError(getString(R.string.error_2))
            }
            // A successful purchase grants nothing by itself; the server must confirm it first in
            // SetSubscription.
            purchaseSucceed {purchaseEntity ->
                SetSubscription(purchaseEntity.purchaseToken)
            }
            purchaseCanceled {
            }
            purchaseFailed { throwable ->
                App.ShowToastError(getString(R.string.error_1))

            }
        }
    }


    /**
     * Sends the current sku and the user token from prefs to the server; the purchase token is
     * used only afterwards, to consume the purchase.
     */
    fun SetSubscription(purchaseToken:String){

        val retrofit: Retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)

        val call: Call<ServerData.Message> = apiInterface.set_subscription(sku,prefs.GetToken())

        call.enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(
                call: Call<ServerData.Message>,
                response: Response<ServerData.Message>
            ) {


                // On status false, the server's message is shown and the purchase stays
                // unconsumed.
                if (response.body()!!.status==true) {

                  ConsumeProduct(purchaseToken)

                    }

                else
                    App.ShowToastError(response.body()!!.message.toString())
            }

            // On a network failure, the error is logged and a toast is shown, and the purchase
            // stays unconsumed.
            override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName,t.toString())
                App.ShowToastError(getString(R.string.internet))
            }

        })
    }

    fun ConsumeProduct(token:String){
        // Only a successful consume sets the local subscription flag; consumeFailed does nothing,
        // so the flag stays as it was.
        payment.consumeProduct(purchaseToken = token) {
            consumeSucceed {
                prefs.SetSubscription(true)
                App.ShowToastSuccess(getString(R.string.succses))
            }
            consumeFailed {
            }
        }
    }

    override fun onDestroy() {
        timer?.cancel()
        // Releases the billing connection opened in SetBazaar before the activity is destroyed.
        paymentConnection.disconnect()
        super.onDestroy()
    }


    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context with ViewPump sends this activity's view inflation through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }


}
