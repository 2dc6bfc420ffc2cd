package net.brileria.mobiledesk;

public final class R {

	public static final class attr
	{
	}

	public static final class drawable
	{
		public static final int ic_launcher = 0x7f020000;
		public static final int icon = 0x7f020001;
	}

	public static final class layout
	{
		public static final int main=0x7f030000;
		public static final int title=0x7f030001;
	}
	
	public static final class id
	{
		public static final int title_text=0x7f080000;
	}
	
	public static final class string
	{
		public static final int app_name=0x7f060001;
		public static final int file_provider_authority=0x7f060002;
		public static final int hello=0x7f060000;
	}
	
	public static final class color
	{
		public static final int white=0x7f050000;
	}
	
	public static final class xml 
	{
		public static final int file_provider_paths=0x7f040000;
	}
	
	public static final class style 
	{
		public static final int AppTheme = 0x7f070000;
		public static final int MxListViewStyle = 0x7f070001;
	}

}
