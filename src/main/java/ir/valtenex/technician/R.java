package ir.valtenex.technician;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060032;
    public static int iconBackground = 0x7f06007a;
    public static int splashscreen_background = 0x7f0603c5;
  }

  public static final class drawable {
    private drawable() {}

    public static int valtenex_startup = 0x7f080077;
    public static int assets_acharjettechnicianadaptivetransparent = 0x7f080078;
    public static int assets_acharjettechnicianrounddotsfinal = 0x7f080079;
    public static int assets_brandlogos_alzan = 0x7f08007a;
    public static int assets_brandlogos_ariston = 0x7f08007b;
    public static int assets_brandlogos_baxi = 0x7f08007c;
    public static int assets_brandlogos_baykan = 0x7f08007d;
    public static int assets_brandlogos_baykantransparent = 0x7f08007e;
    public static int assets_brandlogos_bosch = 0x7f08007f;
    public static int assets_brandlogos_butane = 0x7f080080;
    public static int assets_brandlogos_ferroli = 0x7f080081;
    public static int assets_brandlogos_goldiran = 0x7f080082;
    public static int assets_brandlogos_immergas = 0x7f080083;
    public static int assets_brandlogos_iranradiator = 0x7f080084;
    public static int assets_brandlogos_isatis = 0x7f080085;
    public static int assets_brandlogos_megatherm = 0x7f080086;
    public static int assets_brandlogos_mercury = 0x7f080087;
    public static int assets_brandlogos_pakshoma = 0x7f080088;
    public static int assets_brandlogos_polar = 0x7f080089;
    public static int assets_brandlogos_tachi = 0x7f08008a;
    public static int assets_brandlogos_vaillant = 0x7f08008b;
    public static int assets_diagnostics_mfanlessfiveportsmatte = 0x7f08008c;
    public static int assets_diagnostics_realwaterstream = 0x7f08008d;
    public static int assets_diagnostics_silverfaucetbase = 0x7f08008e;
    public static int assets_diagnostics_silverfaucetlever = 0x7f08008f;
    public static int assets_diagnostics_whiteradiator = 0x7f080090;
    public static int assets_enamadofficial = 0x7f080091;
    public static int assets_home_collaboration = 0x7f080092;
    public static int assets_home_diagnosticspanelv1 = 0x7f080093;
    public static int assets_home_newpartsmarketv2 = 0x7f080094;
    public static int assets_home_newpartvalve = 0x7f080095;
    public static int assets_home_newserviceapprovedv2 = 0x7f080096;
    public static int assets_home_stockpump = 0x7f080097;
    public static int assets_home_usedboilermarketv2 = 0x7f080098;
    public static int assets_home_visitreminder = 0x7f080099;
    public static int assets_icon = 0x7f08009a;
    public static int assets_iranradiatormpaneloval = 0x7f08009b;
    public static int assets_messengercheckone = 0x7f08009c;
    public static int assets_messengercheckread = 0x7f08009d;
    public static int assets_messengerchecktwo = 0x7f08009e;
    public static int assets_simulatorfaucetv1 = 0x7f08009f;
    public static int assets_simulatorradiatorv1 = 0x7f0800a0;
    public static int ic_launcher_background = 0x7f08012a;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f0801c1;
    public static int node_modules_exporouter_assets_arrow_right = 0x7f0801c2;
    public static int node_modules_exporouter_assets_checkmark = 0x7f0801c3;
    public static int node_modules_exporouter_assets_error = 0x7f0801c4;
    public static int node_modules_exporouter_assets_file = 0x7f0801c5;
    public static int node_modules_exporouter_assets_forward = 0x7f0801c6;
    public static int node_modules_exporouter_assets_pkg = 0x7f0801c7;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f0801c8;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f0801c9;
    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f0801ca;
    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f0801cb;
    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f0801cc;
    public static int node_modules_exporouter_assets_sitemap = 0x7f0801cd;
    public static int node_modules_exporouter_assets_unmatched = 0x7f0801ce;
    public static int rn_edit_text_material = 0x7f0801e0;
    public static int splashscreen_logo = 0x7f0801e8;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b004a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_foreground = 0x7f100001;
    public static int ic_launcher_round = 0x7f100002;
  }

  public static final class raw {
    private raw() {}

    public static int assets_estedadblack = 0x7f120000;
    public static int assets_estedadextrabold = 0x7f120001;
    public static int assets_estedadregular = 0x7f120002;
    public static int assets_estedadsemibold = 0x7f120003;
    public static int assets_materialsymbolsregular = 0x7f120004;
    public static int keep = 0x7f120006;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f120007;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001f;
    public static int react_native_dev_server_ip = 0x7f1301a9;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f14028b;
  }

  public static final class xml {
    private xml() {}

    public static int update_file_paths = 0x7f160009;
  }
}
