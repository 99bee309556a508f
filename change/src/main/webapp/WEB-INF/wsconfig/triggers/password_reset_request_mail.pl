# Mails a forgotten-password request its reset links (Trigger.fireForgotPasswordEmailTrigger):
#   perl password_reset_request_mail.pl <template folder> <trigger file>
# The trigger file names the SMTP server ([SMTP_SERVER], host or host:port), the sender, the recipient and
# one line per account, "<user>|<reset link or message>". The template folder's message.txt holds the
# subject on its first line and the body below, with ${user_details} and ${link_expire_time} in it.
use strict;
use warnings;
use Encode qw(encode);
use Net::SMTP;

my ($templates, $file) = @ARGV;
open(my $in, '<:encoding(UTF-8)', $file) or die "Cannot read the trigger file $file: $!\n";
my $xml = do { local $/; <$in> };
close($in);

sub tag {
	my ($name) = @_;
	return $xml =~ m{<$name>(.*?)</$name>}s ? $1 : '';
}

open(my $tpl, '<:encoding(UTF-8)', "$templates/message.txt") or die "Cannot read $templates/message.txt: $!\n";
my ($subject, @body) = <$tpl>;
close($tpl);
chomp($subject);
my %fields = (user_details => tag('trigger_user_details'), link_expire_time => tag('trigger_link_expire_time'));
my $text = join('', @body);
$text =~ s/\$\{(\w+)\}/defined $fields{$1} ? $fields{$1} : ''/ge;

my ($from, $to, $server) = (tag('trigger_from_email_addr'), tag('trigger_to_email_addr'), tag('trigger_smtp_server'));
my $smtp = Net::SMTP->new($server, Timeout => 30) or die "Cannot reach the SMTP server $server\n";
$smtp->mail($from) && $smtp->to($to) && $smtp->data()
	&& $smtp->datasend(encode('UTF-8', "From: $from\nTo: $to\nSubject: $subject\n"
		. "Content-Type: text/plain; charset=UTF-8\n\n$text"))
	&& $smtp->dataend() or die "The SMTP server $server refused the mail to $to: " . $smtp->message() . "\n";
$smtp->quit();
