/*
 * Profile loads the stored values from Prefs into text fields, radio buttons and two linked
 * spinners. gender, state, city and the photo url are kept in fields that the widgets update.
 * Picking a photo uploads it at once with upload_pic, and only the returned url is kept, in
 * profile. Nothing is written to Prefs until Save passes its checks and update_profile answers
 * with status true; then every value is stored and the screen closes. SetSpinners depends on state
 * and city having been read from Prefs first.
 */
package com.evnoria.friend.activity

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evnoria.friend.App
import com.evnoria.friend.R
import com.evnoria.friend.api.ApiInterface
import com.evnoria.friend.api.RetrofitClient
import com.evnoria.friend.api.RetrofitClientSocket
import com.evnoria.friend.model.Prefs
import com.evnoria.friend.model.ServerData
import com.joooonho.SelectableRoundedImageView
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The user's own profile as Prefs holds it. Save checks the values as Register's steps do, sends
 * user/update_profile and stores the values once the server accepts them.
 */
class Profile : AppCompatActivity() {

    lateinit var prefs: Prefs
    lateinit var img_profile: SelectableRoundedImageView
    lateinit var edt_name: EditText
    lateinit var edt_age: EditText
    lateinit var edt_bio: EditText
    lateinit var radio_man: RadioButton
    lateinit var radio_women: RadioButton
    lateinit var spinner_state: Spinner
    lateinit var spinner_city: Spinner
    /**
     * gender holds the displayed man or women string, and the radio buttons are checked by
     * comparing against those strings.
     */
    var gender = ""
    var state = ""
    var city = ""
    /**
     * profile holds the photo url; an empty value shows no photo. An upload changes it, but Prefs
     * keeps the old url until a save succeeds.
     */
    var profile = ""

    val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) UploadPic(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        prefs = Prefs()
        prefs.Main(this)

        // These are read before SetSpinners, which uses state and city to choose the starting
        // rows.
        gender = prefs.GetGender().toString()
        state = prefs.GetState().toString()
        city = prefs.GetCity().toString()
        profile = prefs.GetProfile().toString()

        findViewById<ImageView>(R.id.img_back).setOnClickListener { finish() }
        img_profile = findViewById(R.id.img_profile)
        img_profile.setOnClickListener { pickPhoto.launch("image/*") }
        ShowPhoto()
        edt_name = findViewById(R.id.edt_name)
        edt_name.setText(prefs.GetUsername())
        edt_age = findViewById(R.id.edt_age)
        edt_age.setText(prefs.GetAge())
        edt_bio = findViewById(R.id.edt_bio)
        edt_bio.setText(prefs.GetBio())
        radio_man = findViewById(R.id.radio_man)
        // A stored gender that matches neither string leaves both buttons unchecked, and Save then
        // refuses until one is tapped.
        radio_man.isChecked = gender == getString(R.string.man)
        radio_man.setOnClickListener { gender = getString(R.string.man) }
        radio_women = findViewById(R.id.radio_women)
        radio_women.isChecked = gender == getString(R.string.women)
        radio_women.setOnClickListener { gender = getString(R.string.women) }
        findViewById<TextView>(R.id.txt_save).setOnClickListener { Save() }

        spinner_state = findViewById(R.id.spinner_state)
        spinner_city = findViewById(R.id.spinner_city)
        SetSpinners()
    }

    /** State and city spinners over Register's lists, starting at the stored values. */
    fun SetSpinners() {
        // The city adapter starts empty; the state listener fills it on every state selection.
        val adapter_city = ArrayAdapter<String>(this, R.layout.custom_spiner, ArrayList())
        adapter_city.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val adapter_state = ArrayAdapter(this, R.layout.custom_spiner, Register.array_spinner_state)
        adapter_state.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_state.adapter = adapter_state
        spinner_city.adapter = adapter_city
        spinner_state.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Register.array_spinner_city is indexed in parallel with array_spinner_state, one
                // city list per state.
                val cities = Register.array_spinner_city[position]
                // keep is true only when the selected state equals the current state and the
                // current city is in its list, as on the first selection. For a stored city at
                // index 3, the city spinner opens at 3; picking another state resets city to that
                // state's first city.
                val keep = Register.array_spinner_state[position] == state && city in cities
                state = Register.array_spinner_state[position]
                adapter_city.clear()
                adapter_city.addAll(cities)
                spinner_city.setSelection(if (keep) cities.indexOf(city) else 0)
                if (!keep) city = cities[0]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        spinner_city.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Reading the adapter gives the name of the city currently shown, whichever state
                // filled the list.
                city = adapter_city.getItem(position).toString()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // A stored state missing from the list gives indexOf -1, so the first state is chosen. The
        // state listener also runs for this selection and fills the city list.
        spinner_state.setSelection(maxOf(0, Register.array_spinner_state.indexOf(state)))
    }

    fun ShowPhoto() {
        // Upload callbacks can arrive after the activity is destroyed, and Glide refuses to load
        // into a destroyed activity.
        if (profile != "" && !isDestroyed) {
            Glide.with(this).load(profile).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(img_profile)
        }
    }

    fun UploadPic(uri: Uri) {
        // The name is the user id plus the current milliseconds with a ".jpg" suffix, whatever
        // format was picked; it is also sent as the upload's name parameter.
        val name = prefs.GetUserId() + "_" + System.currentTimeMillis() + ".jpg"
        // The picked content is copied into cacheDir because the multipart body is built from a
        // File.
        val file = File(cacheDir, name)
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        val part = MultipartBody.Part.createFormData("file", name, file.asRequestBody("image/*".toMediaTypeOrNull()))
        val apiInterface = RetrofitClient.getRetrofitInstance().create(ApiInterface::class.java)
        val call = apiInterface.upload_pic(prefs.GetUserId(), name, part)
        call.enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true) {
                        // Only this field changes here; the new url reaches Prefs through
                        // UpdateProfile.
                        profile = response.body()!!.url.toString()
                        ShowPhoto()
                    } else {
                        App.ShowToastError(response.body()!!.message.toString())
                    }
                } else {
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
                    App.ShowToastError(response.message())
                }
            }

            override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
            }
        })
    }

    /** Register's checks, in the order of its steps; the first refusal is shown as a toast. */
    fun Save() {
        val name = edt_name.text.toString().trim()
        val age = edt_age.text.toString().trim()
        val bio = edt_bio.text.toString().trim()
        // The name needs at least 3 characters after trimming, so "Al" is refused.
        if (name.length <= 2) {
            App.ShowToastError(getString(R.string.title2_layer_1))
        } else if (gender == "") {
            App.ShowToastError(getString(R.string.title2_layer_2))
        } else if (age.isEmpty()) {
            App.ShowToastError(getString(R.string.title2_layer_3))
        } else if (state == "" || city == "") {
            App.ShowToastError(getString(R.string.title2_layer_4))
        } else {
            UpdateProfile(name, age, bio)
        }
    }

    fun UpdateProfile(name: String, age: String, bio: String) {
        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        // Sends the current profile url, so a photo uploaded on this screen is saved together with
        // the text fields.
        val call = apiInterface.update_profile(prefs.GetToken(), name, profile, gender, age, city, state, bio)
        call.enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200) {
                    // Prefs is written only when the server reports status true; any refusal or
                    // failure leaves the stored profile as it was.
                    if (response.body()!!.status == true) {
                        prefs.SetUsername(name)
                        prefs.SetProfile(profile)
                        prefs.SetGender(gender)
                        prefs.SetAge(age)
                        prefs.SetCity(city)
                        prefs.SetState(state)
                        prefs.SetBio(bio)
                        App.ShowToastSuccess(getString(R.string.succses))
                        // Closes the screen only after every value has been stored.
                        finish()
                    } else {
                        App.ShowToastError(response.body()!!.message.toString())
                    }
                } else {
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
                    App.ShowToastError(response.message())
                }
            }

            override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
            }
        })
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
