/*
 * Stand-in for the jQuery plugin tablescroll (jquery.tablescroll.js), which cannot be had here.
 * $(table).tableScroll() keeps the header cells of the report table in view while its rows scroll.
 */
(function($) {
	$.fn.tableScroll = function() {
		return this.each(function() {
			$(this).find('tr').first().children('th').css({position: 'sticky', top: 0, zIndex: 1});
		});
	};
})(jQuery);
