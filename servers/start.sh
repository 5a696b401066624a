#!/bin/sh
# Installs, configures and starts the mail servers Mail++ talks to, on 127.0.0.1 only:
# Postfix (SMTP, port 25) delivering to ~/Maildir, Dovecot (POP3 110, IMAP 143) serving it.
# Makes the mail users alice (password alice-pw) and bob (password bob-pw).
# Run as root; running it again does no harm.
set -e
cd "$(dirname "$0")"
export DEBIAN_FRONTEND=noninteractive
if ! command -v postfix >/dev/null || ! command -v dovecot >/dev/null; then
    echo "postfix postfix/main_mailer_type select Local only" | debconf-set-selections
    apt-get update -q
    apt-get install -y -q postfix dovecot-imapd dovecot-pop3d
fi

for u in alice bob; do
    id "$u" >/dev/null 2>&1 || useradd -m "$u"
    echo "$u:$u-pw" | chpasswd
    install -d -o "$u" -g "$u" -m 700 "/home/$u/Maildir" "/home/$u/Maildir/new" "/home/$u/Maildir/cur" "/home/$u/Maildir/tmp"
done

postconf -e "home_mailbox = Maildir/" "inet_interfaces = loopback-only" "inet_protocols = ipv4" \
    "mydestination = localhost, \$myhostname, localhost.localdomain"
postfix status >/dev/null 2>&1 && postfix reload || postfix start

dovecot -c "$PWD/dovecot.conf" reload 2>/dev/null || dovecot -c "$PWD/dovecot.conf"
