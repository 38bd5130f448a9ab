# Rewrites library resource XML (perl -0777 -pi, each file whole) into what Debian's
# aapt v1 accepts: macros inlined, <id> tags as items, no android:lStar, no format on android: attrs,
# no repeated attr in a styleable, fractions as dimen items, forward @id references as @+id.
BEGIN {
    for my $f (@ARGV) {
        open my $in, '<', $f or die "$f: $!";
        local $/;
        my $x = <$in>;
        $macro{$1} = $2 while $x =~ m{<macro name="([^"]+)">([^<]*)</macro>}g;
    }
}
s{\s*<macro name="[^"]+">[^<]*</macro>}{}g;
1 while s{\@macro/(\w+)}{$macro{$1}}g;
s{<id name=}{<item type="id" name=}g;
s{\s*<attr name="android:lStar"\s*/>}{}g;
s{\s*android:lStar="[^"]*"}{}g;
s{<attr\b[^>]*name="android:[^>]*>}{(my $t = $&) =~ s/\s+format="[^"]*"//; $t}ge;
s{(<declare-styleable\b.*?</declare-styleable>)}{my %seen; (my $s = $1) =~ s{(\s*<attr\b[^>]*name="([^"]+)"[^>]*/>)}{$seen{$2}++ ? '' : $1}ge; $s}gse;
s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
s{\@id/}{\@+id/}g unless $ARGV =~ m{/values[^/]*/[^/]*$};
