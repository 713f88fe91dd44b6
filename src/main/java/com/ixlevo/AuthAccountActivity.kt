/*
 * Builds an account and Extras screen in code and rebuilds all of its views each time the
 * controller passes a new AuthAndroidState to render. Each button sends the user's action back to
 * the controller: browser sign-in, sign-out, status change, deletion, purchase, restore or preview
 * toggle. The screen then waits for the next state instead of changing its own views. Risky
 * actions go through confirm, which records the identity each dialog was opened for. onCreate
 * registers the observer and attaches billing, and onDestroy closes open dialogs and then undoes
 * both.
 */
package com.ixlevo

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class AuthAccountActivity : Activity() {
    private lateinit var content: LinearLayout
    private lateinit var controller: AuthAndroidController
    private var font: Typeface? = null
    private var spanish = false
    /**
     * Identity of the last state drawn, and the default identity for confirm. It stays
     * AuthIdentity(null, 0) until the first render.
     */
    private var renderedIdentity = AuthIdentity(null, 0)
    /**
     * Maps each open dialog to the identity it was opened for. An entry leaves when its dialog is
     * dismissed, and render dismisses dialogs whose identity differs from the incoming state's.
     */
    private val dialogs = mutableMapOf<AlertDialog, AuthIdentity>()

    private fun localize(en: String, es: String): String = if (spanish) es else en

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this window's contents out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val preferences = getSharedPreferences("fulton-account-ui", MODE_PRIVATE)
        // A "spanish" extra in the intent takes precedence and is then saved, so later launches
        // without the extra keep that language. Otherwise the saved choice is used, with English
        // as the default.
        spanish = if (intent.hasExtra("spanish")) intent.getBooleanExtra("spanish", false) else preferences.getBoolean("spanish", false)
        preferences.edit().putBoolean("spanish", spanish).apply()
        // getIdentifier returns 0 when no font resource has that name, and a null typeface leaves
        // views on the system default.
        val typefaceId = resources.getIdentifier("nimbus_sans_regular", "font", packageName)
        font = if (typefaceId != 0) resources.getFont(typefaceId) else null

        controller = AuthAndroidRuntime.get(this)
        val scroll = ScrollView(this)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 32)
        }
        scroll.addView(content)
        setContentView(scroll)
        // render writes into content, so the layout must exist before the observer is registered.
        controller.observe(this, ::render)
        controller.attachBilling(this)
    }

    override fun onResume() {
        super.onResume()
        controller.foreground()
    }

    override fun onDestroy() {
        // Dismissing runs each dialog's listener, which removes its entry from dialogs, so the
        // loop iterates over a copied key list.
        dialogs.keys.toList().forEach { it.dismiss() }
        dialogs.clear()
        controller.removeObserver(this)
        controller.detachBilling(this)
        super.onDestroy()
    }

    /**
     * Appends a TextView to content, sized 24sp when large (used for headings) or 17sp otherwise.
     */
    private fun label(text: String, large: Boolean = false) {
        content.addView(TextView(this).apply {
            this.text = text
            textSize = if (large) 24f else 17f
            typeface = font
            setPadding(0, 12, 0, 12)
        })
    }

    /**
     * Appends a button to content; when enabled is false the button ignores taps, so click never
     * runs.
     */
    private fun action(text: String, enabled: Boolean = true, click: () -> Unit) {
        content.addView(Button(this).apply {
            this.text = text
            typeface = font
            isEnabled = enabled
            setOnClickListener { click() }
        })
    }

    /**
     * identity is captured when the dialog opens. Continue runs done only if the controller still
     * reports that identity as current, so confirming after an account change does nothing. Cancel
     * just closes.
     */
    private fun confirm(title: String, message: String, identity: AuthIdentity = renderedIdentity, done: () -> Unit) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(localize("Cancel", "Cancelar"), null)
            .setPositiveButton(localize("Continue", "Continuar")) { _, _ -> if (controller.isCurrentIdentity(identity)) done() }
            .create()
        dialogs[dialog] = identity
        // Keeps dialogs in step however the dialog closes: by either button, by back or by an
        // explicit dismiss.
        dialog.setOnDismissListener { dialogs.remove(dialog) }
        dialog.show()
    }

    fun render(s: AuthAndroidState) {
        // States can still arrive while the activity is finishing or destroyed; they are ignored
        // rather than drawn.
        if (isFinishing || isDestroyed) return
        // Dialogs opened for another identity no longer apply.
        dialogs.filterValues { it != s.identity }.keys.toList().forEach { it.dismiss() }
        renderedIdentity = s.identity
        // Each button's click lambda captures s, so a tap acts on the state that button was drawn
        // from.
        content.removeAllViews()
        label(localize("Account and Extras", "Cuenta y Extras"), true)
        action(localize("Back", "Volver")) { finish() }
        label(localize("Saved events stay on this device when you sign out.", "Tus eventos guardados permanecen en este dispositivo al cerrar sesión."))
        if (!s.configured) label(AuthFailure.NOT_CONFIGURED.text(spanish))
        s.failure?.let { label(it.text(spanish)) }
        if (s.account.busy) label(localize("Checking account…", "Comprobando la cuenta…"))

        val account = s.account.accountId
        if (account == null) {
            label(localize("Signed out", "Sesión cerrada"))
            // One sign-in button per configured provider. Buttons are disabled while the account
            // is busy or a browser flow is pending, so a second flow cannot start.
            controller.config?.providers.orEmpty().forEach { provider ->
                action(localize("Sign in with ", "Iniciar sesión con ") + provider, !s.account.busy && !s.browserPending) { controller.beginBrowser(this, provider) }
            }
        } else {
            label(localize("Signed in", "Sesión iniciada"))
            label(when (s.account.profile?.status) {
                AuthProfileStatus.APPROVED -> localize("Account approved", "Cuenta aprobada")
                AuthProfileStatus.PENDING -> localize("Account pending review", "Cuenta pendiente de revisión")
                AuthProfileStatus.DEACTIVATED -> localize("Account deactivated", "Cuenta desactivada")
                AuthProfileStatus.SUSPENDED -> localize("Account suspended", "Cuenta suspendida")
                else -> localize("Account status unavailable", "Estado de la cuenta no disponible")
            })
            action(localize("Sign out", "Cerrar sesión")) { controller.signOut() }
            val deactivated = s.account.profile?.status == AuthProfileStatus.DEACTIVATED
            // The button's label follows the current status. lifecycleConfirmation receives
            // !deactivated, which is true when the account is not deactivated. A null request ends
            // the click without opening a dialog.
            action(localize(if (deactivated) "Reactivate account" else "Deactivate account", if (deactivated) "Reactivar la cuenta" else "Desactivar la cuenta"), !s.account.busy) {
                val request = controller.lifecycleConfirmation(s.identity, !deactivated) ?: return@action
                confirm(
                    localize("Account status", "Estado de la cuenta"),
                    localize("This changes your account status, not your subscription.", "Esto cambia el estado de tu cuenta, no tu suscripción."),
                    request.identity,
                ) { controller.deactivate(request) }
            }
            // Before deleteReady is set, deletion starts with a warning dialog and then a
            // DELETE_REAUTH browser flow with the chosen provider. Once deleteReady is set, these
            // buttons give way to the final delete button below.
            if (!s.deleteReady) {
                controller.config?.providers.orEmpty().forEach { provider ->
                    action(localize("Delete account — confirm with ", "Eliminar cuenta — confirmar con ") + provider, !s.account.busy && !s.browserPending) {
                        confirm(
                            localize("Delete account", "Eliminar la cuenta"),
                            localize(
                                "Deletion is permanent. First confirm the same account in your browser. Subscription cancellation is separate; use Google Play to manage subscriptions.",
                                "La eliminación es permanente. Primero confirma la misma cuenta en el navegador. Cancelar una suscripción es un paso aparte; usa Google Play para gestionarla.",
                            ),
                        ) { controller.beginBrowser(this, provider, AuthBrowserPurpose.DELETE_REAUTH) }
                    }
                }
            }
        }
        // Shown for any pending browser flow, whether sign-in or delete reauthentication, and not
        // tied to the signed-in branch.
        if (s.browserPending) {
            label(localize("Complete sign-in in your browser, or cancel.", "Completa el inicio de sesión en el navegador o cancela."))
            action(localize("Cancel sign-in", "Cancelar inicio de sesión")) { controller.cancelBrowser() }
        }
        // Checked outside the account branch, so the final delete button depends only on
        // deleteReady.
        if (s.deleteReady) {
            action(localize("Permanently delete my account", "Eliminar mi cuenta permanentemente")) {
                confirm(
                    localize("Permanently delete?", "¿Eliminar permanentemente?"),
                    localize("This cannot be undone. Saved events on this device are kept.", "Esta acción no se puede deshacer. Se conservan los eventos guardados en este dispositivo."),
                ) { controller.confirmDelete() }
            }
        }
        // A deletion receipt is shown whether or not revocation with the provider succeeded; the
        // text reports which.
        s.deletion?.let { receipt ->
            label(if (receipt.providerRevoked) localize("Account deleted; provider access revoked.", "Cuenta eliminada; acceso del proveedor revocado.") else localize("Account deleted. Provider access could not be confirmed as revoked.", "Cuenta eliminada. No se pudo confirmar la revocación del acceso del proveedor."))
        }

        label(localize("Extras", "Extras"), true)
        label(when (s.extras.followState) {
            EntitlementFollowState.ACTIVE -> localize("Verified Extras active", "Extras verificados activos")
            EntitlementFollowState.BETA_PREVIEW -> localize("Beta preview — not a purchase", "Vista previa de la beta — no es una compra")
            EntitlementFollowState.RESOLVING -> localize("Checking Extras…", "Comprobando Extras…")
            EntitlementFollowState.LAPSED -> localize("Extras expired", "Extras vencidos")
            EntitlementFollowState.RESTORE_FAILED -> localize("Extras could not be restored", "No se pudieron restaurar los Extras")
            else -> localize("No active Extras", "Sin Extras activos")
        })
        // A pending purchase is reported separately from followState.
        if (s.billing.access.pending) label(localize("Purchase pending — Extras remain locked until verified.", "Compra pendiente — los Extras siguen bloqueados hasta la verificación."))
        s.billing.failure?.let { label(it.text(spanish)) }
        s.billing.offers.forEach { offer ->
            action("${offer.productId} · ${offer.displayPrice}", !s.billing.busy) { controller.purchase(offer.productId) }
        }
        // Restore requires a signed-in account, billing that is not busy, and billing that is
        // configured.
        action(localize("Restore purchases / Retry", "Restaurar compras / Reintentar"), !s.billing.busy && s.billing.failure != BillingFailure.NOT_CONFIGURED && account != null) {
            controller.restorePurchases()
        }
        // Availability is fixed when the application installs the controller. The button's label
        // reflects previewEnabled, and tapping it asks for the opposite value.
        if (controller.betaPreviewAvailable) {
            action(localize(if (s.previewEnabled) "Turn off Beta Extras preview" else "Preview Beta Extras", if (s.previewEnabled) "Desactivar la vista previa de Extras" else "Vista previa de Extras de la beta")) {
                controller.setPreview(!s.previewEnabled)
            }
        }
    }
}
