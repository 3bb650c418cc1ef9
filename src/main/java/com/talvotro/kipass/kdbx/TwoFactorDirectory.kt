package com.talvotro.kipass.kdbx

/** Directory of established services that support two-factor authentication.
 *  Matching is by registrable domain, so `accounts.google.com` matches `google.com`.
 *  It can be extended at runtime through [extraDomains]. */
object TwoFactorDirectory {

    /** Baked-in 2FA-capable services — the copy that ships with the app. */
    val domains: Set<String> = setOf(
        // Big web
        "google.com", "youtube.com", "gmail.com",
        "apple.com", "icloud.com",
        "microsoft.com", "live.com", "outlook.com", "office.com",
        "amazon.com", "aws.amazon.com",
        "facebook.com", "instagram.com", "whatsapp.com",
        "x.com", "twitter.com", "linkedin.com",
        "yahoo.com", "tiktok.com", "snapchat.com",
        "pinterest.com", "reddit.com", "tumblr.com",
        // Communication / collaboration
        "discord.com", "slack.com", "zoom.us",
        // Cloud storage
        "dropbox.com", "box.com",
        // Work / accounts
        "adobe.com", "salesforce.com",
        // Dev / hosting
        "github.com", "gitlab.com", "bitbucket.org",
        "atlassian.com", "npmjs.com", "docker.com",
        "digitalocean.com", "cloudflare.com",
        "heroku.com", "netlify.com", "vercel.com",
        "linode.com", "vultr.com",
        // Domains / DNS
        "godaddy.com", "namecheap.com", "gandi.net", "ovh.com",
        // Payments / SaaS
        "stripe.com", "twilio.com", "sendgrid.com", "mailgun.com", "fastly.com",
        // Finance / exchanges / mobile money
        "paypal.com", "wise.com", "revolut.com", "n26.com",
        "coinbase.com", "kraken.com", "binance.com", "crypto.com",
        "cash.app", "venmo.com",
        // Banks (US/EU)
        "chase.com", "bankofamerica.com", "wellsfargo.com",
        "americanexpress.com", "capitalone.com",
        "fidelity.com", "schwab.com",
        // France
        "boursorama.com", "creditmutuel.fr", "labanquepostale.fr", "societegenerale.fr", "bnpparibas.net",
        // Commerce / travel / delivery
        "ebay.com", "etsy.com", "shopify.com", "aliexpress.com",
        "booking.com", "airbnb.com", "uber.com", "lyft.com",
        "doordash.com", "instacart.com",
        // Email / password managers / 2FA tooling
        "protonmail.com", "proton.me", "tutanota.com", "fastmail.com", "zoho.com",
        "bitwarden.com", "1password.com", "lastpass.com", "dashlane.com",
        "keepersecurity.com", "authy.com", "yubico.com",
        "okta.com", "auth0.com", "duo.com",
        // Entertainment / gaming
        "netflix.com", "spotify.com", "twitch.tv",
        "steampowered.com", "steamcommunity.com",
        "epicgames.com", "ea.com", "ubisoft.com", "battle.net",
        "blizzard.com", "nintendo.com", "playstation.com",
        "xbox.com", "riotgames.com", "roblox.com",
        "hulu.com", "hbomax.com", "disneyplus.com", "paramountplus.com",
        // Productivity / SaaS
        "evernote.com", "notion.so", "trello.com", "asana.com",
        "figma.com", "canva.com",
        "wordpress.com", "wix.com", "squarespace.com",
        "mailchimp.com", "hubspot.com",
        // Cloud storage (more)
        "mega.nz", "pcloud.com", "sync.com", "backblaze.com",
        // French telcos / ISPs / public services
        "free.fr", "orange.fr", "sfr.fr", "bouygtel.fr",
        "impots.gouv.fr", "ameli.fr",
    )

    /** Additional domains (lowercase), checked alongside [domains]; volatile so readers see the latest value. */
    @Volatile var extraDomains: Set<String> = emptySet()

    /** True if the entry's URL is, or is a subdomain of, a known 2FA-capable domain (built-in or [extraDomains]). */
    fun supportsTwoFactor(url: String): Boolean {
        // Returns false when no hostname can be extracted, so blank or scheme-only input never
        // matches.
        val host = host(url) ?: return false
        // The full host is checked first, so an exact listing such as aws.amazon.com matches
        // before any label is dropped.
        if (contains(host)) return true
        // Drops one leading label per pass: for a.b.github.com it tries b.github.com, then
        // github.com, then com, and stops once no dot remains.
        var h = host
        while (true) {
            val dot = h.indexOf('.')
            if (dot < 0) return false
            h = h.substring(dot + 1)
            // A bare top-level label like "com" is also looked up, so it only matches if it was
            // added to one of the sets.
            if (contains(h)) return true
        }
    }

    /**
     * Lookups are case-sensitive, so entries in extraDomains must already be lowercase, as the
     * host passed in always is.
     */
    private fun contains(host: String) = host in domains || host in extraDomains

    /** Extract a lowercase hostname from a URL-ish string (scheme/path/port/userinfo stripped). */
    fun host(url: String): String? {
        // Lowercasing happens before any slicing, so every returned host and every suffix compared
        // is lowercase.
        var s = url.trim().lowercase()
        if (s.isEmpty()) return null
        // Strips everything up to and including the first "://"; input without a scheme, such as
        // "github.com/login", is used as is.
        s.indexOf("://").let { if (it >= 0) s = s.substring(it + 3) }
        // Path, query and fragment are cut before looking for '@', so an '@' after the host, as in
        // "x.com/?u=a@b", cannot shift the host.
        s.indexOfFirst { it == '/' || it == '?' || it == '#' }.let { if (it >= 0) s = s.substring(0, it) }
        // The last '@' is used, so "user:p@ss@host" still yields "host".
        s.lastIndexOf('@').let { if (it >= 0) s = s.substring(it + 1) }   // drop user:pass@
        // Applied after userinfo removal so a colon inside user:pass is not taken for a port; an
        // IPv6 literal is cut at its first colon.
        s.indexOf(':').let { if (it >= 0) s = s.substring(0, it) }        // drop :port
        return s.takeIf { it.isNotEmpty() }
    }
}
