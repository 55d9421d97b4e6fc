/*
 * Login screen that binds the host, port, username and password widgets to a presenter and carries
 * out what the presenter asks of it. Each text change, and each focus gain, sends the field's
 * current text to a matching validate method; the presenter answers through the setters and error
 * setters below. Save passes the adapter's address list and the three field texts to submit, after
 * which the presenter may drive the scrim, start the network service and open the main screen. The
 * host rows are kept between one and three by the add and remove buttons, and the presenter lives
 * from onStart to onStop.
 */
package ru.obterel.technicianmobile.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_login.*

import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.factory2

import ru.obterel.technicianmobile.NetworkService
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.main.MainActivity
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.HostPool
import ru.obterel.technicianmobile.utils.fadeIn
import ru.obterel.technicianmobile.utils.fadeOut
import ru.obterel.technicianmobile.utils.setOnTextChanged

/**
 * Login screen that edits the host list, port, username and password and passes them to a
 * presenter for validation and submission. The presenter is created in onStart and released in
 * onStop.
 */
class LoginActivity : AppCompatActivity(), LoginContract.View, KodeinAware {
    /**
     * Kodein container found from the nearest context; the presenter factory in onStart is
     * resolved from it.
     */
    override val kodein by closestKodein()
    /**
     * Stays null until the first onStart. Every call goes through ?. so that listeners firing
     * earlier do nothing.
     */
    private var presenter: LoginContract.Presenter? = null
    /**
     * Set in onCreate, before onStart and any button handler can use it; it holds the address rows
     * that are later passed to submit.
     */
    private lateinit var recyclerViewAdapter : IPAddressesRecyclerViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The adapter is built before any presenter exists, so its validation action is attached
        // later, in onStart.
        with (recyclerView) {
            recyclerViewAdapter = IPAddressesRecyclerViewAdapter()
            layoutManager = LinearLayoutManager(this@LoginActivity)
            adapter = recyclerViewAdapter
        }

        with (portTextView) {
            // Each edit passes the current text to the presenter; the ?.toString() keeps a null
            // Editable as null.
            setOnTextChanged {
                presenter?.validatePort(it?.toString())
            }
        }

        with (usernameTextView) {
            setOnTextChanged {
                presenter?.validateUsername(it?.toString())
            }
        }

        with (passwordTextView) {
            setOnTextChanged {
                presenter?.validatePassword(it?.toString())
            }
        }

        // Validation runs only when a field gains focus, so entering a field shows its current
        // error at once; losing focus validates nothing.
        portTextView.setOnFocusChangeListener { _, hasFocus ->
            val port = portTextView.text.toString()
            if (hasFocus) {
                presenter?.validatePort(port)
            }
        }
        usernameTextView.setOnFocusChangeListener { _, hasFocus ->
            val username = usernameTextView.text.toString()
            if (hasFocus) {
                presenter?.validateUsername(username)
            }
        }
        passwordTextView.setOnFocusChangeListener { _, hasFocus ->
            val password = passwordTextView.text.toString()
            if (hasFocus) {
                presenter?.validatePassword(password)
            }
        }

        saveButton.setOnClickListener { onSaveButtonClick(it) }

        addButton.setOnClickListener { onAddButtonClick(it) }
        removeButton.setOnClickListener { onRemoveButtonClick(it) }
    }

    override fun onStart() {
        super.onStart()
        // A new presenter is built on every start, so one that was released in onStop is never
        // reused.
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        // The presenter is created by Kodein from this view and the app version
        val factory: (LoginContract.View, String) -> LoginContract.Presenter by factory2()
        presenter = factory(this, version)
        // The lambda reads the presenter field when it is called, so row validation reaches
        // whichever presenter is current.
        recyclerViewAdapter.setValidationAction { address, position ->
            presenter?.validateAddress(address, position) }
        presenter?.init()

        // With a single row, removal is disabled to keep the minimum of one host.
        if (recyclerViewAdapter.count < 2) {
            removeButton.isEnabled = false
        }
    }

    override fun onStop() {
        super.onStop()
        // Releases the presenter built in the matching onStart.
        presenter?.onDestroy()
    }

    private fun onSaveButtonClick(view: View) {
        val port = portTextView.text.toString()
        val username = usernameTextView.text.toString()
        val password = passwordTextView.text.toString()

        // The raw strings are handed over unchecked; deciding whether they are usable is left to
        // submit.
        presenter?.submit(recyclerViewAdapter.addressList, port, username, password)
    }

    private fun onAddButtonClick(view: View) {
        // Example: with 2 rows, add makes 3, which equals maxHosts, so add is disabled while
        // remove stays enabled.
        val maxHosts = 3
        if (recyclerViewAdapter.count < maxHosts) {
            recyclerViewAdapter.addItem()
            removeButton.isEnabled = true
            if (recyclerViewAdapter.count == maxHosts) { addButton.isEnabled = false }
        } else {
            showErrorMessage("Достигнуто максимальное число IP-адресов")
        }
    }

    private fun onRemoveButtonClick(view: View) {
        val minHosts = 1
        // Example: with 2 rows, remove leaves 1, which equals minHosts, so remove is disabled and
        // add is enabled again.
        if (recyclerViewAdapter.count > minHosts) {
            recyclerViewAdapter.removeItem()
            addButton.isEnabled = true
            if (recyclerViewAdapter.count == minHosts) { removeButton.isEnabled = false }
        } else {
            showErrorMessage("Необходимо указать по крайней мере один IP-адрес")
        }
    }

    override fun setAddressList(addressList: List<String>) {
        recyclerViewAdapter.setAddressList(addressList)
    }

    override fun setPort(port: String) {
        portTextView.setText(port)
    }

    override fun setUsername(username: String) {
        usernameTextView.setText(username)
    }

    override fun setPassword(password: String) {
        passwordTextView.setText(password)
    }

    override fun setPortTextViewError(message: String?) {
        portTextInputLayout.error = message
    }

    override fun setUsernameTextViewError(message: String?) {
        usernameTextInputLayout.error = message
    }

    override fun setPasswordTextViewError(message: String?) {
        passwordTextInputLayout.error = message
    }

    override fun setAddressTextViewError(error: String?, position: Int) {
        recyclerViewAdapter.setErrorByIndex(error, position)
    }

    override fun showErrorMessage(message: String) {
        // Posting through runOnUiThread lets the toast be requested from any thread.
        runOnUiThread {
            Toast.makeText(this@LoginActivity, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Unlike hideScrim, this runs directly and so must be called on the UI thread.
     */
    override fun showScrim() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When nothing has focus, a new unattached View supplies the window token instead.
        inputMethodManager.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
        // The visibility check keeps a repeat call from restarting the fade-in.
        if (scrimView.visibility == View.GONE) {
            scrimView.fadeIn(300L)
        }
    }

    override fun hideScrim() {
        runOnUiThread {
            if (scrimView.visibility != View.GONE) {
                scrimView.fadeOut(300L)
            }
        }
    }

    override fun setScrimHint(hint: String) {
        runOnUiThread {
            scrimHintTextView.text = hint
        }
    }

    override fun startService(credentials: Credentials, hostPool: HostPool) {
        // When the service is already alive, nothing is started and these credentials and hosts
        // are not passed to it.
        if (!NetworkService.isAlive()) {
            Intent(this, NetworkService::class.java).also {
                it.putExtras(Bundle().apply {
                    // "credentials" and "hostPool" are the extra keys under which the two values
                    // are stored.
                    putSerializable("credentials", credentials)
                    putSerializable("hostPool", hostPool)
                })
                startService(it)
            }
        }
    }

    override fun openMainScreen(credentials: Credentials) {
        // Only the credentials travel to the main screen, and this activity is not finished here.
        Intent(this, MainActivity::class.java).also {
            it.putExtras(Bundle().apply {
                putSerializable("credentials", credentials)
            })
            startActivity(it)
        }
    }
}
